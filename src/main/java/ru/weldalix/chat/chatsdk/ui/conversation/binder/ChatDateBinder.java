/*
 * Renders a date row in the conversation list: newViewHolder inflates the date layout into a
 * DateHolder, and bindViewHolder writes the item's formatted timestamp into its dateText through a
 * ChatMessageTimestampBinder that this binder owns.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.model.event.ChatDate;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.DateHolder;

/** Binder для события с датой сообщения*/
public class ChatDateBinder extends BaseConversationBinder<DateHolder, ChatDate>
{
    private final ChatMessageTimestampBinder messageTimestampBinder = new ChatMessageTimestampBinder();

    public ChatDateBinder(Activity activityContext)
    {
        super(activityContext);
    }

    @Override
    public DateHolder newViewHolder(ViewGroup parent)
    {
        return new DateHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.nchat_item_chat_date, parent, false));
    }

    @Override
    public void bindViewHolder(DateHolder holder, ChatDate item, int position)
    {
        // The three-argument bind shows only the time for an event from today, and a relative date
        // with the time for any other day.
        messageTimestampBinder.bind(activityContext, item, holder.dateText);
    }
}
