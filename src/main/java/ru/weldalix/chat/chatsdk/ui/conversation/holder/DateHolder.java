/*
 * Holds the date label of a conversation date row, found once by id in the inflated item view.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.holder;

import android.view.View;
import android.widget.TextView;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.ui.BaseHolder;

public class DateHolder extends BaseHolder {

    public TextView dateText;

    public DateHolder(final View itemView) {
        super(itemView);
        dateText = findViewById(R.id.date_text);
    }
}
