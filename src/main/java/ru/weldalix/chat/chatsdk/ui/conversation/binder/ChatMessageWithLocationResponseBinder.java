/*
 * Renders a message that answers a location request. The message text view is shown only when the
 * text has non-blank content, and a progress indicator is shown while the item's state is
 * FETCHING. The constructor passes false for the operator-name-in-bubble flag. newViewHolder
 * inflates only the time/status view, not the operator-name view.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.chatapi.config.Config;
import ru.weldalix.chat.chatsdk.model.event.ChatMessage;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithLocationResponse;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageHolder;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageWithLocationResponseHolder;

public class ChatMessageWithLocationResponseBinder extends ChatMessageBinder {
	public ChatMessageWithLocationResponseBinder(Activity activityContext, Config config, Picasso picasso, boolean fromOperator, boolean isTimeStatusInsideBubble, boolean areMessagesGroupedByDate) {
		super(activityContext, config, picasso, fromOperator, isTimeStatusInsideBubble, false, areMessagesGroupedByDate);
	}

	@Override
	public MessageWithLocationResponseHolder newViewHolder(ViewGroup parent) {
		final View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.nchat_item_chat_message_location_response, parent, false);
		super.inflateTimeStatusView(view);
		return new MessageWithLocationResponseHolder(view);
	}

	@Override
	public void bindViewHolder(MessageHolder viewHolder, ChatMessage item, int position) {
		super.bindViewHolder(viewHolder, item, position);
		// These casts assume MessageWithLocationResponseHolder holders and
		// ChatMessageWithLocationResponse items.
		bindViewHolder((MessageWithLocationResponseHolder) viewHolder, (ChatMessageWithLocationResponse) item);
	}

	private void bindViewHolder(MessageWithLocationResponseHolder viewHolder, ChatMessageWithLocationResponse item) {
		final String text = item.getText();
		// Null, "" and whitespace-only text such as "  " all hide the text view. Only visibility
		// is changed here; the text itself is not set in this method.
		if (text == null || text.trim().isEmpty()) {
			viewHolder.messageText.setVisibility(View.GONE);
		} else {
			viewHolder.messageText.setVisibility(View.VISIBLE);
		}
		// Every state other than FETCHING falls through to default and hides the indicator. Both
		// visibility and show/hide are set, so the wrapper and the progress widget stay
		// consistent.
		switch (item.getState()) {
			case FETCHING:
				viewHolder.fetchingWrapper.setVisibility(View.VISIBLE);
				viewHolder.fetchingProgress.setVisibility(View.VISIBLE);
				viewHolder.fetchingProgress.show();
				break;
			default:
				viewHolder.fetchingWrapper.setVisibility(View.GONE);
				viewHolder.fetchingProgress.setVisibility(View.GONE);
				viewHolder.fetchingProgress.hide();
				break;
		}

	}
}
