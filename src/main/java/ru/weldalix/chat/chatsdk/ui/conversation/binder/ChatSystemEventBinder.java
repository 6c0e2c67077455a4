package ru.weldalix.chat.chatsdk.ui.conversation.binder;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.model.event.ChatSystemEvent;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.EventHolder;
import ru.weldalix.chat.chatsdk.util.ext.TextViewExtKt;

public class ChatSystemEventBinder extends BaseConversationBinder<EventHolder, ChatSystemEvent> {


    public ChatSystemEventBinder(Activity activityContext) {
        super(activityContext);
    }

    public EventHolder newViewHolder(ViewGroup parent) {
        final View view = LayoutInflater.from(activityContext)
                .inflate(R.layout.nchat_item_chat_system_event, parent, false);
        return new EventHolder(view);
    }


    public void bindViewHolder(EventHolder viewHolder, ChatSystemEvent item, int position) {
        // The item text is run through HtmlHelper.linkifyHtml with Linkify.ALL passed as its third
        // argument; the same call and value are used for the footer welcome text.
        viewHolder.eventText.setText(HtmlHelper.linkifyHtml(activityContext, item.getText(), Linkify.ALL));
        // The movement method is needed so links in the text respond to taps.
        TextViewExtKt.trySetMovementMethod(viewHolder.eventText, LinkMovementMethod.getInstance());
    }


}
