package ru.weldalix.chat.chatsdk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwnerKt;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlinx.coroutines.flow.FlowKt;
import rx.Subscription;

import ru.weldalix.chat.chatsdk.ChatClient;
import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.activity.IChatHolder;
import ru.weldalix.chat.chatsdk.chatapi.config.Config;
import ru.weldalix.chat.chatsdk.chatapi.config.RetrofitConfig;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ExtraInfo;
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData;
import ru.weldalix.chat.chatsdk.chatapi.model.ChatInitField;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatAccount;
import ru.weldalix.chat.chatsdk.chatapi.model.showcase.ChatShowcase;
import ru.weldalix.chat.chatsdk.controller.ChatController;
import ru.weldalix.chat.chatsdk.controller.ChatState;
import ru.weldalix.chat.chatsdk.model.errors.ChatError;
import ru.weldalix.chat.chatsdk.ui.videocall.VideoCallView;
import ru.weldalix.chat.chatsdk.ui.videocall.js.JSMessageItem;
import ru.weldalix.chat.chatsdk.util.rx.NextSubscriber;

/**
 * The chat screen's container: starts the chat controller, shows the prechat form or the
 * conversation as the controller's state says, and passes the controller's UI events on to the
 * shown screen and to the toolbar of the hosting IChatHolder activity.
 */
public class ChatFragment extends Fragment {

    /**
     * UI events the controller sends to the container.
     */
    public enum ChatFragmentChangeEventType {
        AGENT_START_TYPING,
        AGENT_FINISH_TYPING,
        OPERATOR_CHANGE,
        /** The rating was accepted by the server. */
        RATING,
        RATING_CANCEL,
        HIDE_RATING,
        /** Sent with the questionnaire's fields, or without them when the dialog loads them itself. */
        QUESTIONNAIRE_SHOW,
        DIALOG_FINISH,
        LOADING,
        APP_PUSH_ID,
        /** A conversation was started from the prechat form; the state is still PRECHAT then. */
        PRECHAT_SENT,
        WEBRTC_REJECT,
        WEBRTC_ANSWER,
        WEBRTC_CANDIDATE,
        WEBRTC_MICROPHONE,
        WEBRTC_CAMERA
    }

    public interface ChatFragmentUIChangeListener {
        void onEvent(ChatFragmentChangeEventType type);

        /**
         * The wildcard matches the pair the questionnaire data source hands to Java.
         */
        void onEvent(ChatFragmentChangeEventType type,
                     Pair<? extends List<ChatInitField>, ExtraInfo> data);
    }

    private static final String AUTH_DATA_EXTRA = "AUTH_DATA_EXTRA";
    private static final String CONFIG_EXTRA = "CONFIG_EXTRA";
    private static final String APP_TOKEN_EXTRA = "APP_TOKEN_EXTRA";
    private static final String APP_PUSH_ID = "APP_PUSH_ID";
    private static final String IS_NEW_CONFIG = "IS_NEW_CONFIG";

    /**
     * The process-wide controller from ChatClient, set in onAttach; it outlives this fragment.
     */
    private ChatController chatController;
    private Config config;
    private Picasso picasso;
    private VideoCallView videoCallView;
    private TextView errorView;
    /**
     * Non-null only while the container itself shows the controller's error because no screen is
     * shown.
     */
    private Subscription errorSubscription;

    /**
     * One instance, so onStop clears the same listener that onStart set.
     */
    private final ChatFragmentUIChangeListener uiChangeListener = new ChatFragmentUIChangeListener() {
        @Override
        public void onEvent(ChatFragmentChangeEventType type) {
            onUIEvent(type, null);
        }

        @Override
        public void onEvent(ChatFragmentChangeEventType type,
                            Pair<? extends List<ChatInitField>, ExtraInfo> data) {
            // A new Pair with the same two values narrows the wildcard type to
            // List<ChatInitField>; the list itself is not copied.
            onUIEvent(type, new Pair<List<ChatInitField>, ExtraInfo>(data.getFirst(), data.getSecond()));
        }
    };

    /**
     * Null values are allowed: without a config the controller reads its hosts and showcase id
     * from resources. isNewConfig makes an already running controller switch to the given config.
     */
    public static ChatFragment newInstance(AuthData authData, Config config, String appToken,
                                           String appPushId, boolean isNewConfig) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putParcelable(AUTH_DATA_EXTRA, authData);
        args.putParcelable(CONFIG_EXTRA, config);
        args.putString(APP_TOKEN_EXTRA, appToken);
        args.putString(APP_PUSH_ID, appPushId);
        args.putBoolean(IS_NEW_CONFIG, isNewConfig);
        // Kept in the arguments, so a recreated fragment reads the same values in onAttach.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The controller is taken here, before onCreate, because child screens restored after
     * recreation are attached during onCreate and need it before their views are made.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws if the fragment was made without arguments, i.e. not by newInstance.
        Bundle args = requireArguments();
        AuthData authData = args.getParcelable(AUTH_DATA_EXTRA);
        config = args.getParcelable(CONFIG_EXTRA);
        String appToken = args.getString(APP_TOKEN_EXTRA);
        String appPushId = args.getString(APP_PUSH_ID);

        // ChatClient keeps one controller per process; once it exists these arguments are ignored.
        if (config == null) {
            chatController = ChatClient.get().startNormal(context, appToken, authData, appPushId);
        } else {
            chatController = ChatClient.get().startNormal(context, appToken, authData, appPushId, config);
        }

        // Registered on every attach. It gives each child screen, restored ones included, the
        // controller before the child's onCreate runs.
        getChildFragmentManager().addFragmentOnAttachListener((fragmentManager, fragment) -> {
            if (fragment instanceof BaseChatFragment) {
                ((BaseChatFragment) fragment).setChatController(chatController);
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The new config is applied once, not again when the fragment is recreated. onNewConfig
        // makes its own start requests, so start() is not called after it.
        if (savedInstanceState == null && requireArguments().getBoolean(IS_NEW_CONFIG) && config != null) {
            chatController.onNewConfig(requireContext(), config);
        } else {
            // Does nothing unless the controller is new or failed to start.
            chatController.start();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The child screens go in a holder with a fixed id, so restored children find it again.
        FrameLayout holder = new FrameLayout(inflater.getContext());
        holder.setId(R.id.fragment_holder);
        // While the chat opens, before any screen is shown, the controller's error shows here.
        errorView = new TextView(inflater.getContext());
        errorView.setGravity(Gravity.CENTER);
        errorView.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.nchat_text));
        errorView.setVisibility(View.GONE);
        holder.addView(errorView);
        // A video call shows above the screens, half of the height until the call page asks for
        // full screen; its view needs the activity as its context.
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        videoCallView = new VideoCallView(requireActivity());
        videoCallView.setVisibility(View.GONE);
        layout.addView(videoCallView);
        // Starts at half height; see setVideoCallFullScreen.
        setVideoCallFullScreen(false);
        layout.addView(holder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The server answers an offer with a rate request, which opens the rating dialog.
        getChatHolder().ratingButton().setOnClickListener(v -> chatController.offerRateRequest());
        // Resyncs the button on every emission. The collection ends when the view's lifecycle
        // scope is cancelled.
        FlowKt.launchIn(FlowKt.onEach(chatController.observeRatingGiven(), (given, continuation) -> {
            syncRatingButton();
            return Unit.INSTANCE;
        }), LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()));
        // The button is there only when the theme allows video calls.
        ImageView videoCallButton = getChatHolder().getVideoCallButton();
        if (videoCallButton != null) {
            videoCallButton.setOnClickListener(v -> startVideoCall());
        }
    }

    /**
     * The controller outlives this fragment, so it holds the listeners only while the screen is
     * started; what changed meanwhile is read back here.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The method reference is a new object on each onStart; onStop clears it by setting null.
        chatController.setStateChangeListener(this::showScreenForState);
        chatController.setChatFragmentUIChangeListener(uiChangeListener);

        ChatState state = chatController.getChatState();
        // A conversation shown on PRECHAT_SENT stays while the state is still PRECHAT.
        if (!(state == ChatState.PRECHAT && getShownScreen() instanceof ChatConversationFragment)) {
            showScreenForState(state);
        }
        // Errors show in the container only while no screen is shown. showScreen and onStop
        // unsubscribe.
        if ((state == ChatState.NONE || state == ChatState.ERROR) && getShownScreen() == null) {
            errorSubscription = chatController.subscribeToUiChanges(NextSubscriber.create(type -> syncError()));
        }
        syncOperator();
        // Typing events missed while stopped are not replayed, so the indicator starts hidden.
        setOperatorTyping(false);
    }

    @Override
    public void onStop() {
        chatController.setStateChangeListener(null);
        chatController.setChatFragmentUIChangeListener(null);
        // Stops the controller's UI changes from reaching a stopped screen.
        stopShowingErrors();
        super.onStop();
    }

    private void showScreenForState(ChatState state) {
        // Both buttons depend on the state, so they are resynced on every change, including NONE,
        // ERROR and OFFLINE.
        syncRatingButton();
        syncVideoCallButton();
        switch (state) {
            case PRECHAT:
                // A prechat screen that is already shown is not replaced by a new one.
                if (!(getShownScreen() instanceof PrechatFragment)) {
                    showScreen(PrechatFragment.Companion.newInstance());
                }
                break;
            case DIALOG:
                showConversation();
                break;
            default:
                // NONE, ERROR and OFFLINE keep whatever is shown.
                break;
        }
    }

    private void showConversation() {
        if (!(getShownScreen() instanceof ChatConversationFragment)) {
            showScreen(ChatConversationFragment.newInstance(getConversationConfig()));
        }
    }

    /**
     * The controller reaches the screen through the attach listener set in onAttach, which runs
     * before the screen's view is made.
     */
    private void showScreen(BaseChatFragment screen) {
        stopShowingErrors();
        // commit() runs the transaction later, so getShownScreen() returns the old screen until it
        // has run.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_holder, screen)
                .commit();
    }

    private void syncError() {
        ChatError error = chatController.getErrorMessage();
        // A null error clears the text and hides the view.
        errorView.setText(error != null ? error.getMessage() : null);
        errorView.setVisibility(error != null ? View.VISIBLE : View.GONE);
    }

    /** A shown screen shows the errors itself. */
    private void stopShowingErrors() {
        if (errorSubscription != null) {
            errorSubscription.unsubscribe();
            errorSubscription = null;
        }
        // Hidden even without a subscription, e.g. when a screen is shown on the first start.
        errorView.setVisibility(View.GONE);
    }

    @Nullable
    private Fragment getShownScreen() {
        // Null until the first transaction has run. After recreation this is the restored child.
        return getChildFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    /**
     * The conversation's questionnaire needs a config; without one given, it is built from the
     * same resources the controller read.
     */
    private Config getConversationConfig() {
        if (config != null) {
            return config;
        }
        return new Config(
                getString(R.string.nchat_api_host),
                getString(R.string.nchat_ws_host),
                getResources().getInteger(R.integer.nchat_showcase_id)
        );
    }

    private void onUIEvent(ChatFragmentChangeEventType type,
                           @Nullable Pair<List<ChatInitField>, ExtraInfo> data) {
        Fragment screen = getShownScreen();
        // Null while the prechat screen or no screen is shown; events meant for the conversation
        // are then dropped.
        ChatConversationFragment conversation = screen instanceof ChatConversationFragment
                ? (ChatConversationFragment) screen
                : null;
        switch (type) {
            case AGENT_START_TYPING:
                setOperatorTyping(true);
                break;
            case AGENT_FINISH_TYPING:
            // A finished dialog has no operator typing.
            case DIALOG_FINISH:
                setOperatorTyping(false);
                break;
            case OPERATOR_CHANGE:
                syncOperator();
                break;
            case RATING:
                // A given rating can't be given again.
                getChatHolder().ratingButton().setVisibility(View.GONE);
                break;
            case HIDE_RATING:
                if (conversation != null) {
                    conversation.hideRatingDialog();
                }
                break;
            case QUESTIONNAIRE_SHOW:
                // Without data the questionnaire dialog loads its fields itself.
                if (conversation != null) {
                    conversation.showQuestionnaireDialog(data);
                }
                break;
            case PRECHAT_SENT:
                showConversation();
                break;
            case WEBRTC_ANSWER:
                // The event's details go to the call page exactly as the socket sent them.
                videoCallView.sendAnswerMessage(chatController.getVideoCallEvent().getDetails());
                break;
            case WEBRTC_CANDIDATE:
                videoCallView.sendCandidateMessage(chatController.getVideoCallEvent().getDetails());
                break;
            case WEBRTC_MICROPHONE:
                videoCallView.toggleMicrophone(getVideoCallEventState());
                break;
            case WEBRTC_CAMERA:
                videoCallView.toggleCamera(getVideoCallEventState());
                break;
            case WEBRTC_REJECT:
                // Rejected by the operator: unlike a reject from the page, rejectVideoCall is not
                // sent back.
                stopVideoCall();
                break;
            default:
                // RATING_CANCEL is followed by HIDE_RATING; LOADING and APP_PUSH_ID change nothing
                // here.
                break;
        }
    }

    /**
     * The call's signals go to the conversation, so it needs a started dialog, and the showcase
     * must allow video.
     */
    private void syncVideoCallButton() {
        ImageView videoCallButton = getChatHolder().getVideoCallButton();
        if (videoCallButton != null) {
            ChatShowcase showcase = chatController.getShowcase();
            // A null showcase hides the button.
            boolean canCall = chatController.getChatState() == ChatState.DIALOG && showcase != null
                    && showcase.getUseVideo();
            videoCallButton.setVisibility(canCall ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Loads the call page from the chat server; the page makes the offer, and its messages and
     * the operator's answers pass through the conversation's call signals.
     */
    private void startVideoCall() {
        chatController.setVideoCallActive(true);
        // A new call always starts at half height, even if the last one ended in full screen.
        setVideoCallFullScreen(false);
        videoCallView.setVisibility(View.VISIBLE);
        // Example: api host H, showcase 12 and conversation 34 give
        // H/visitor/12/online/dialog/34/call.
        videoCallView.startVideoCall(this::onVideoCallMessage, chatController.getApiHost() + "/visitor/"
                + chatController.getShowcaseId() + "/online/dialog/" + chatController.getConversationId() + "/call");
    }

    private void onVideoCallMessage(JSMessageItem message) {
        switch (message.getType()) {
            case OFFER:
                // The page's sdp field carries the payload of every signal, including the
                // microphone and camera state.
                chatController.sendOfferForVideoCall(message.getSdp());
                break;
            case CANDIDATE:
                chatController.sendCandidateForVideoCall(message.getSdp());
                break;
            case MICROPHONE:
                chatController.toggleMicrophoneForVideoCall(message.getSdp());
                break;
            case CAMERA:
                chatController.toggleCameraForVideoCall(message.getSdp());
                break;
            case REJECT:
            case HANGUP:
                // The controller is told before the view stops, whichever of the two the page
                // sent.
                chatController.rejectVideoCall();
                stopVideoCall();
                break;
            case FULL_SCREEN_MODE:
                setVideoCallFullScreen(true);
                break;
            case HALF_SCREEN_MODE:
                setVideoCallFullScreen(false);
                break;
            default:
                // ANSWER and REFRESH go to the page, not from it.
                break;
        }
    }

    private void stopVideoCall() {
        chatController.setVideoCallActive(false);
        videoCallView.stopVideoCall();
        videoCallView.setVisibility(View.GONE);
    }

    /** Full screen covers the chat's screens; half screen shares the height with them. */
    private void setVideoCallFullScreen(boolean fullScreen) {
        // At half screen the call and the holder both have weight 1, so on 1600 px each gets 800.
        // At full screen MATCH_PARENT leaves the holder no height.
        videoCallView.setLayoutParams(fullScreen
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /** The operator's microphone or camera: the socket sends "true" or "false". */
    @VideoCallView.CameraState
    private String getVideoCallEventState() {
        // parseBoolean ignores case and gives false for anything but "true", null included, so any
        // other value means Off.
        return Boolean.parseBoolean(chatController.getVideoCallEvent().getDetails())
                ? VideoCallView.CameraState.On
                : VideoCallView.CameraState.Off;
    }

    /**
     * A rating can be offered only in a started dialog (as offerRateRequest checks), and once per
     * conversation.
     */
    private void syncRatingButton() {
        boolean canRate = chatController.getChatState() == ChatState.DIALOG && !chatController.wasRatingGiven();
        getChatHolder().ratingButton().setVisibility(canRate ? View.VISIBLE : View.GONE);
    }

    private void setOperatorTyping(boolean typing) {
        TextView typingView = getChatHolder().getOperatorIsTypingTextView();
        if (typing) {
            // The text is set only when showing; hiding keeps the old text.
            typingView.setText(chatController.getAgentTypingText());
        }
        typingView.setVisibility(typing ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the assigned operator's name and avatar in the toolbar, or hides them when there is
     * none. The avatar URL is a path on the API host, as in the conversation's messages.
     */
    private void syncOperator() {
        IChatHolder holder = getChatHolder();
        TextView nameView = holder.getOperatorNameTextView();
        ImageView avatarView = holder.getOperatorAvatarImageView();
        ChatAccount account = chatController.getOperatorAccount();
        if (account == null) {
            nameView.setVisibility(View.GONE);
            avatarView.setVisibility(View.GONE);
            return;
        }
        nameView.setText(account.getShowName());
        nameView.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(account.getAvatarUrl())) {
            // Cancels a pending load, so an earlier operator's avatar can't arrive in the hidden
            // view.
            getPicasso().cancelRequest(avatarView);
            avatarView.setVisibility(View.GONE);
        } else {
            avatarView.setVisibility(View.VISIBLE);
            // The path is appended with no separator: host H and path /a/1.png give H/a/1.png.
            // fit() waits until the view has a size.
            getPicasso().load(chatController.getApiHost() + account.getAvatarUrl()).fit().into(avatarView);
        }
    }

    /**
     * Images load through the same OkHttp client as the API calls, so they carry its cookies.
     */
    private Picasso getPicasso() {
        // Built once per fragment instance and reused afterwards; this is not Picasso's shared
        // singleton.
        if (picasso == null) {
            Context context = requireContext();
            picasso = new Picasso.Builder(context)
                    .downloader(new OkHttp3Downloader(RetrofitConfig.getClient(context)))
                    .build();
        }
        return picasso;
    }

    private IChatHolder getChatHolder() {
        // The host activity must implement IChatHolder, or the cast throws ClassCastException.
        return (IChatHolder) requireActivity();
    }
}
