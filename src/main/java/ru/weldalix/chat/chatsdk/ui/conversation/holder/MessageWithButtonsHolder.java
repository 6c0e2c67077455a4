/*
 * Adds to the common message views the container that holds a message's buttons, found by id after
 * the parent constructor runs.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.holder;

import android.view.View;
import android.view.ViewGroup;

import ru.weldalix.chat.chatsdk.R;

public class MessageWithButtonsHolder extends MessageHolder {
    public final ViewGroup buttonsWrapper;

    public MessageWithButtonsHolder(final View itemView) {
        super(itemView);
        buttonsWrapper = findViewById(R.id.buttons_wrapper);
    }
}
