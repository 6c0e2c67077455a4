/*
 * Shows the event of an operator being assigned. bindViewHolder builds a default line from
 * eventAssignText by replacing the placeholder string read from
 * R.string.nchat_event_assign_template with the account's display name. It shows the item's own
 * text instead when that is non-null, and renders the result as linkified HTML with tappable
 * links.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.model.event.ChatEventAssign;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.EventHolder;
import ru.weldalix.chat.chatsdk.util.ext.TextViewExtKt;

/** Binder для события назначения оператора */
public class ChatEventAssignBinder extends BaseConversationBinder<EventHolder, ChatEventAssign>
{
    private String eventAssignText;

    public ChatEventAssignBinder(Activity activityContext, String eventAssignText)
    {
        super(activityContext);
        this.eventAssignText = eventAssignText;
    }

    @Override
    public EventHolder newViewHolder(ViewGroup parent)
    {
        return new EventHolder(LayoutInflater.from(activityContext)
            .inflate(R.layout.nchat_item_chat_event_assign, parent, false));
    }

    @Override
    public void bindViewHolder(EventHolder holder, ChatEventAssign item, int position)
    {
        // With no account the placeholder is replaced by an empty string, so it drops out and
        // leaves the words around it.
        String accountName = item.getAccount() != null ? item.getAccount().getShowName() : "";
        // String.replace swaps every occurrence of the placeholder. A null eventAssignText gives a
        // null default, so only the item's own text can then be shown.
        String text = eventAssignText != null ?
            eventAssignText.replace(activityContext.getString(R.string.nchat_event_assign_template), accountName) :
            null;

        // Only null falls back, so an empty item text still wins over the substituted default.
        String messageText = item.getText() != null ? item.getText() : text;
        holder.eventText.setText(
            HtmlHelper.linkifyHtml(activityContext, messageText, Linkify.ALL));

        TextViewExtKt.trySetMovementMethod(holder.eventText, LinkMovementMethod.getInstance());
    }
}
