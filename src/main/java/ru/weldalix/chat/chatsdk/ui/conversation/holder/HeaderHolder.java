/*
 * Caches the header row's history-loading progress bar, whose visibility HeaderBinder sets from
 * the HeaderItem on each bind.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.holder;

import android.view.View;
import android.widget.ProgressBar;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.ui.BaseHolder;

public class HeaderHolder extends BaseHolder {

    public ProgressBar historyLoadProgressBar;

    public HeaderHolder(final View itemView) {
        super(itemView);
        historyLoadProgressBar = findViewById(R.id.load_history);
    }
}
