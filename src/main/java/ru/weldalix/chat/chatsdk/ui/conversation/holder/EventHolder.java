/*
 * Keeps a reference to the text view of a conversation event row, looked up once by id when the
 * holder is built.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.holder;

import android.view.View;
import android.widget.TextView;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.ui.BaseHolder;

public class EventHolder extends BaseHolder {
    public final TextView eventText;

    public EventHolder(final View itemView) {
        super(itemView);
        eventText = findViewById(R.id.event_text);
    }
}
