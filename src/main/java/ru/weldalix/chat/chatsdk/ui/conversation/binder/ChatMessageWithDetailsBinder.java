/*
 * Renders chat messages with an optional collapsible details section. After the parent binder
 * fills the common bubble parts, the private overload hides both the toggle and the details text
 * when there are no details. Otherwise it shows the toggle, sets its label from the item's
 * expanded flag, and shows the details text only when expanded. Taps on the toggle go to
 * OnExpendClick with the holder and item. This binder never changes the expanded flag itself, so
 * the callback is responsible for that and for any rebind.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder;

import android.app.Activity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.chatapi.config.Config;
import ru.weldalix.chat.chatsdk.model.event.ChatMessage;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithDetails;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageHolder;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageWithDetailsHolder;
import ru.weldalix.chat.chatsdk.util.ext.TextViewExtKt;

public class ChatMessageWithDetailsBinder extends ChatMessageBinder {

    /**
     * Invoked when the expand/hide toggle is tapped. It is given the holder and item so it can
     * update the item's state and the views.
     */
    private OnExpendClick onExpandClick;

    public ChatMessageWithDetailsBinder(Activity activityContext, Config config, Picasso picasso, OnExpendClick onExpandClick, boolean fromOperator, boolean isTimeStatusInsideBubble, boolean isOperatorNameInsideBubble, boolean areMessagesGroupedByDate) {
        super(activityContext, config, picasso, fromOperator, isTimeStatusInsideBubble, isOperatorNameInsideBubble, areMessagesGroupedByDate);
        this.onExpandClick = onExpandClick;
    }

    @Override
    public MessageWithDetailsHolder newViewHolder(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.nchat_item_chat_message_details, parent, false);
        super.inflateTimeStatusView(view);
        super.inflateOperatorNameView(view);
        return new MessageWithDetailsHolder(view);
    }


    public void bindViewHolder(MessageHolder viewHolder, ChatMessage item, int position) {
        super.bindViewHolder(viewHolder, item, position);
        final MessageWithDetailsHolder detailsHolder = (MessageWithDetailsHolder) viewHolder;
        // These casts assume MessageWithDetailsHolder holders and ChatMessageWithDetails items
        // only.
        final ChatMessageWithDetails message = (ChatMessageWithDetails) item;
        bindViewHolder(detailsHolder, message);
    }

    private void bindViewHolder(MessageWithDetailsHolder viewHolder, ChatMessageWithDetails item) {
        final String details = item.getDetails();
        // TextUtils.isEmpty treats null and "" the same, so both hide the whole details section.
        if (TextUtils.isEmpty(details)) {
            viewHolder.expand.setVisibility(View.GONE);
            viewHolder.messageDetailsText.setVisibility(View.GONE);
        } else {
            viewHolder.expand.setVisibility(View.VISIBLE);
            // The details visibility set here is overwritten by the branch below, so its final
            // value depends only on isExpanded. For example, a collapsed item ends up GONE, with
            // its toggle labelled nchat_expand.
            viewHolder.messageDetailsText.setVisibility(View.VISIBLE);
            // Lets links inside the details text respond to taps.
            TextViewExtKt.trySetMovementMethod(viewHolder.messageDetailsText, LinkMovementMethod.getInstance());
            if (item.isExpanded()) {
                viewHolder.messageDetailsText.setVisibility(View.VISIBLE);
                viewHolder.expand.setText(R.string.nchat_hide);
            } else {
                viewHolder.messageDetailsText.setVisibility(View.GONE);
                viewHolder.expand.setText(R.string.nchat_expand);
            }
            // The listener is replaced on every bind, so a reused holder reports the item it
            // currently shows.
            viewHolder.expand.setOnClickListener((view) -> onExpandClick.onExpand(viewHolder, item));
            viewHolder.messageDetailsText.setText(details);
        }

    }


    public interface OnExpendClick {
        void onExpand(MessageWithDetailsHolder viewHolder, ChatMessageWithDetails withDetails);
    }
}
