/*
 * Lets a chat screen reach views owned by its host: the operator avatar, name and typing label,
 * the rating and video-call buttons, and the toolbar.
 */
package ru.weldalix.chat.chatsdk.activity;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

public interface IChatHolder {

    ImageView getOperatorAvatarImageView();

    TextView getOperatorNameTextView();

    ImageView ratingButton();

    TextView getOperatorIsTypingTextView();

    ImageView getVideoCallButton();

    Toolbar getToolbar();

}
