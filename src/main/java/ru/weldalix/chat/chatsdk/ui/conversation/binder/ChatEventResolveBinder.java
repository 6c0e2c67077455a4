/*
 * Shows the event of a conversation being resolved. Unlike the other event binders here,
 * bindViewHolder ignores the item's contents and always shows the constructor's eventResolve text.
 * That text goes through HtmlHelper.linkifyHtml with all Linkify patterns, and the view is given
 * LinkMovementMethod so its links can be tapped.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.model.event.ChatEventResolve;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.EventHolder;
import ru.weldalix.chat.chatsdk.util.ext.TextViewExtKt;

/** Binder для события завершения диалога*/
public class ChatEventResolveBinder extends BaseConversationBinder<EventHolder, ChatEventResolve>
{
    private String eventResolve;

    public ChatEventResolveBinder(Activity activityContext, String eventResolve)
    {
        super(activityContext);
        this.eventResolve = eventResolve;
    }

    @Override
    public EventHolder newViewHolder(ViewGroup parent)
    {
        return new EventHolder(LayoutInflater.from(activityContext)
            .inflate(R.layout.nchat_item_chat_event_resolve, parent, false));
    }

    @Override
    public void bindViewHolder(EventHolder holder, ChatEventResolve item, int position)
    {
        // The item plays no part in the text, so every resolve row in a conversation reads the
        // same.
        holder.eventText.setText(
            HtmlHelper.linkifyHtml(activityContext, eventResolve, Linkify.ALL));

        TextViewExtKt.trySetMovementMethod(holder.eventText, LinkMovementMethod.getInstance());
    }
}
