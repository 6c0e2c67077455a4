/*
 * Shows the event of an operator taking up a conversation as a line of linkified text. The
 * constructor stores a default text. bindViewHolder uses the item's own text instead when it has
 * one, turns it into linked HTML through HtmlHelper.linkifyHtml with every Linkify pattern, and
 * hands the view LinkMovementMethod so that its links respond to taps.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.model.event.ChatEventAgentHandling;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.EventHolder;
import ru.weldalix.chat.chatsdk.util.ext.TextViewExtKt;

/** Binder для события подключения оператора к диалогу */
public class ChatEventAgentHandlingBinder extends BaseConversationBinder<EventHolder, ChatEventAgentHandling>
{
    /**
     * The fallback for items without their own text.
     */
    private final String agentHandlingText;

    public ChatEventAgentHandlingBinder(Activity activityContext, String agentHandlingText)
    {
        super(activityContext);
        this.agentHandlingText = agentHandlingText;
    }

    @Override
    public EventHolder newViewHolder(ViewGroup parent)
    {
        // The view is inflated with the activity context and attachToRoot set to false, so the
        // caller attaches the returned view.
        return new EventHolder(LayoutInflater.from(activityContext)
            .inflate(R.layout.nchat_item_chat_event_agent_handling, parent, false));
    }

    @Override
    public void bindViewHolder(EventHolder holder, ChatEventAgentHandling item, int position)
    {
        // An item without its own text shows the constructor default.
        String text = agentHandlingText;
        // Only null falls back to the default, so an empty but non-null item text still replaces
        // agentHandlingText.
        if(item.getText() != null)
        {
            text = item.getText();
        }
        holder.eventText.setText(
            HtmlHelper.linkifyHtml(activityContext, text, Linkify.ALL));

        TextViewExtKt.trySetMovementMethod(holder.eventText, LinkMovementMethod.getInstance());
    }
}
