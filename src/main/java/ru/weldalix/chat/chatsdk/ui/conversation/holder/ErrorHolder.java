/*
 * Keeps a reference to the error label of a conversation error row, looked up once by id when the
 * holder is built.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.holder;

import android.view.View;
import android.widget.TextView;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.ui.BaseHolder;

public class ErrorHolder extends BaseHolder {
    public final TextView errorText;

    public ErrorHolder(final View itemView) {
        super(itemView);
        errorText = findViewById(R.id.error_text);
    }
}
