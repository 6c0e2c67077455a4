/*
 * Hosts one ChatFragment under a toolbar that shows operator details, and hands those toolbar
 * views to the fragment through the IChatHolder getters. The launch data (auth data, app token,
 * config, push id and a new-config flag) is read from the intent extras. Any of the first four
 * that is missing falls back to an overridable getter, which returns null in this class. When the
 * activity is recreated, the fragment already attached to the holder is reused instead of a new
 * one being built.
 */
package ru.weldalix.chat.chatsdk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.chatapi.config.Config;
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData;
import ru.weldalix.chat.chatsdk.fragment.ChatFragment;
import ru.weldalix.chat.chatsdk.util.Utils;

public class ChatActivity extends AppCompatActivity implements IChatHolder {
    protected Toolbar toolbar;

    protected ImageView operatorAvatar;
    protected TextView operatorName;
    private TextView operatorIsTyping;
    /**
     * Stays null unless the theme enables video calls, so getVideoCallButton can return null.
     */
    protected ImageView videoCallButton;
    protected ImageView ratingButton;
    protected FrameLayout fragmentHolder;
    /**
     * Either restored by the FragmentManager or created in onCreate; it is never replaced once it
     * exists.
     */
    protected ChatFragment chatFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nchat_activity_chat);

        toolbar = findViewById(R.id.chat_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        operatorAvatar = findViewById(R.id.operator_avatar);
        operatorName = findViewById(R.id.operator_name);
        operatorIsTyping = findViewById(R.id.operator_is_typing);
        ratingButton = findViewById(R.id.rating_button);

        // The button is looked up only when the theme attribute is true, so the field stays null
        // otherwise.
        if (Utils.getBooleanFromTheme(this, R.attr.nchat_toolbar_video_call_available)) {
            videoCallButton = findViewById(R.id.video_call_button);
        }
        Bundle extras = getIntent().getExtras();
        AuthData authData = null;
        String appToken = null;
        Config config = null;
        String appPushId = null;
        // isNewConfig has no fallback getter and start() never sets IS_NEW_CONFIG, so it is true
        // only when a caller builds the Intent itself with that extra.
        boolean isNewConfig = false;

        if (extras != null) {
            authData = extras.getParcelable("AUTH_DATA_EXTRA");
            appToken = extras.getString("APP_TOKEN_EXTRA", null);
            config = extras.getParcelable("CONFIG_EXTRA");
            appPushId = extras.getString("APP_PUSH_ID", null);
            isNewConfig = extras.getBoolean("IS_NEW_CONFIG",false);
        }


        // Extras take priority: a subclass getter is consulted only for a value the intent did not
        // carry.
        if (authData == null) {
            authData = getAuthData();
        }

        if (appToken == null) {
            appToken = getAppToken();
        }

        if (config == null) {
            config = getConfig();
        }

        if (appPushId == null) {
            appPushId = getAppPushId();
        }

        fragmentHolder = findViewById(R.id.fragment_holder);
        FragmentManager fm = getSupportFragmentManager();

        // After a configuration change the FragmentManager has already restored the fragment into
        // the holder, so reusing it keeps its state instead of swapping in a fresh instance built
        // from the launch data.
        chatFragment = (ChatFragment) fm.findFragmentById(R.id.fragment_holder);
        if (chatFragment == null) {
            chatFragment = ChatFragment.newInstance(authData, config, appToken, appPushId, isNewConfig);
            fm.beginTransaction().replace(fragmentHolder.getId(), chatFragment).commit();
        }
    }

    /**
     * Null arguments are left out of the Intent, so onCreate falls back to the getters for them.
     * The new-config flag is never put here, so the fragment receives false.
     */
    public static void start(
        Context context,
        AuthData authData,
        Config config,
        String appToken,
        String appPushId
        ) {
        Intent intent = new Intent(context, ChatActivity.class);
        if (authData != null) {
            intent.putExtra("AUTH_DATA_EXTRA", authData);
        }
        if (appToken != null) {
            intent.putExtra("APP_TOKEN_EXTRA", appToken);
        }
        if (config != null) {
            intent.putExtra("CONFIG_EXTRA", config);
        }
        if (appPushId != null) {
            intent.putExtra("APP_PUSH_ID", appPushId);
        }
        context.startActivity(intent);
    }

    /**
     * Значения по умолчанию, если данные не переданы через Intent; подклассы могут переопределить
     */
    public AuthData getAuthData() {
        return null;
    }

    /**
     * Like getAuthData, this is only consulted when the matching extra is absent.
     */
    public String getAppToken(){
        return null;
    }

    public Config getConfig(){
        return null;
    }

    public String getAppPushId(){
        return null;
    }


    /**
     * These getters return the views found in onCreate, so they return null if called before
     * onCreate has run.
     */
    @Override
    public ImageView getOperatorAvatarImageView() {
        return operatorAvatar;
    }

    @Override
    public TextView getOperatorNameTextView() {
        return operatorName;
    }

    @Override
    public ImageView ratingButton() {
        return ratingButton;
    }

    @Override
    public TextView getOperatorIsTypingTextView() {
        return operatorIsTyping;
    }

    @Override
    public ImageView getVideoCallButton() {
        return videoCallButton;
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }
}
