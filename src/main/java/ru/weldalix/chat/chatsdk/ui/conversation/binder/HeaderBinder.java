/*
 * Creates and fills the conversation header row. newViewHolder inflates the header layout and
 * wraps it in a HeaderHolder, and bindViewHolder later shows or removes that holder's progress bar
 * according to the HeaderItem's history flag.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.ui.BaseBinder;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.HeaderHolder;
import ru.weldalix.chat.chatsdk.ui.conversation.items.HeaderItem;

public class HeaderBinder extends BaseBinder<HeaderHolder, HeaderItem> {

    public HeaderBinder(final Activity activity) {
        super(activity);
    }

    @Override
    public HeaderHolder newViewHolder(final ViewGroup parent) {
        final View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.nchat_item_chat_conversation_header, parent, false);
        return new HeaderHolder(view);
    }

    @Override
    public void bindViewHolder(final HeaderHolder holder, final HeaderItem item, final int position) {
        // GONE rather than INVISIBLE, so the header takes no space when no more history is
        // available.
        holder.historyLoadProgressBar.setVisibility(item.isHistoryAvailable() ? View.VISIBLE : View.GONE);
    }

}
