/*
 * Shows the chat-routing event as a linkified line. It follows the same flow as the agent-handling
 * binder: the constructor's routeText is the default, and a non-null item text replaces it. The
 * result goes through HtmlHelper.linkifyHtml with every Linkify pattern, and LinkMovementMethod is
 * then set so the links can be tapped.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.model.event.ChatEventRouting;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.EventHolder;
import ru.weldalix.chat.chatsdk.util.ext.TextViewExtKt;

/** Binder для события маршрутизации чата*/
public class ChatEventRoutingBinder extends BaseConversationBinder<EventHolder, ChatEventRouting>
{
    private String routeText;

    public ChatEventRoutingBinder(Activity activityContext, String routeText)
    {
        super(activityContext);
        this.routeText = routeText;
    }

    @Override
    public EventHolder newViewHolder(ViewGroup parent)
    {
        // Inflated with the activity context and not attached, leaving attachment to the caller.
        return new EventHolder(LayoutInflater.from(activityContext)
            .inflate(R.layout.nchat_item_chat_event_routing, parent, false));
    }

    @Override
    public void bindViewHolder(EventHolder holder, ChatEventRouting item, int position)
    {
        // A non-null item text is shown instead of the constructor default.
        String text = routeText;
        // Only null falls back, so an empty but non-null item text still replaces routeText.
        if(item.getText() != null)
        {
            text = item.getText();
        }
        holder.eventText.setText(
            HtmlHelper.linkifyHtml(activityContext, text, Linkify.ALL));

        TextViewExtKt.trySetMovementMethod(holder.eventText, LinkMovementMethod.getInstance());
    }
}
