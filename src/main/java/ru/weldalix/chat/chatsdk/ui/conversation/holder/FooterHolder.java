/*
 * Looks up the footer row's inline welcome container and welcome text view once, by id, and
 * exposes them as public fields for binding code to change.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.holder;

import android.view.View;
import android.widget.TextView;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.ui.BaseHolder;

public class FooterHolder extends BaseHolder {

    public View view;
    public TextView welcomeText;

    public FooterHolder(final View itemView) {
        super(itemView);
        view = findViewById(R.id.inline_welcome_view);
        welcomeText = findViewById(R.id.welcome_text);
    }
}
