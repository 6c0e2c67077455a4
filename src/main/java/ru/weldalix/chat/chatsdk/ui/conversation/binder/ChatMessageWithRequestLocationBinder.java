/*
 * Renders a location-request message by reusing the buttons layout and holder, placing a single
 * share-location button in the wrapper. A tap is forwarded unchanged to the View.OnClickListener
 * given at construction. That listener receives only the button view, not the message it belongs
 * to.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.squareup.picasso.Picasso;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.chatapi.config.Config;
import ru.weldalix.chat.chatsdk.model.event.ChatMessage;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithLocationRequest;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageHolder;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageWithButtonsHolder;

public class ChatMessageWithRequestLocationBinder extends ChatMessageBinder {

	/**
	 * One listener is shared by the share button of every message this binder binds.
	 */
	private View.OnClickListener onLocationShareClick;

	public ChatMessageWithRequestLocationBinder(Activity activityContext, Config config, Picasso picasso, View.OnClickListener onLocationShareClick, boolean fromOperator, boolean isTimeStatusInsideBubble, boolean isOperatorNameInsideBubble, boolean areMessagesGroupedByDate) {
		super(activityContext, config, picasso, fromOperator, isTimeStatusInsideBubble, isOperatorNameInsideBubble, areMessagesGroupedByDate);
		this.onLocationShareClick = onLocationShareClick;
	}

	@Override
	public MessageWithButtonsHolder newViewHolder(ViewGroup parent) {
		final View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.nchat_item_chat_message_buttons, parent, false);
		// Uses the same layout as the buttons binder, so the same time/status and operator-name
		// helpers are applied.
		inflateTimeStatusView(view);
		inflateOperatorNameView(view);
		return new MessageWithButtonsHolder(view);
	}

	@Override
	public void bindViewHolder(MessageHolder viewHolder, ChatMessage item, int position) {
		super.bindViewHolder(viewHolder, item, position);
		final MessageWithButtonsHolder messageHolder = (MessageWithButtonsHolder) viewHolder;
		// This cast assumes ChatMessageWithLocationRequest items only.
		final ChatMessageWithLocationRequest message = (ChatMessageWithLocationRequest) item;
		bindViewHolder(messageHolder, message);
	}

	private void bindViewHolder(MessageWithButtonsHolder viewHolder, ChatMessageWithLocationRequest item) {
		// Cleared first so that a reused holder ends each bind with exactly one button.
		viewHolder.buttonsWrapper.removeAllViews();
		final LayoutInflater inflater = LayoutInflater.from(activityContext);
		final Button view = (Button) inflater.inflate(R.layout.nchat_in_message_button, viewHolder.buttonsWrapper,
				false);
		// The label is a fixed string resource and is not taken from the message.
		view.setText(R.string.nchat_share_location);
		viewHolder.buttonsWrapper.addView(view);
		view.setOnClickListener(onLocationShareClick);

	}
}
