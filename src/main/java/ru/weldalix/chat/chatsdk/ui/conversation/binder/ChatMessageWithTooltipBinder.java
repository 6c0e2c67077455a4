/*
 * Renders messages whose text is underlined and shows a tooltip below it when tapped. Each bind
 * removes any tooltip recorded on the holder and gives the holder a fresh random id. It then sets
 * a click listener that clears again, then builds and shows a tooltip under that id with the
 * item's tooltip text. clearOldTooltip finds a tooltip only through the id stored on the holder.
 * The old tooltip must therefore be removed before a new id replaces it.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.Random;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.chatapi.config.Config;
import ru.weldalix.chat.chatsdk.model.event.ChatMessage;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithTooltip;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageHolder;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageWithTooltipHolder;

public class ChatMessageWithTooltipBinder extends ChatMessageBinder {
	/**
	 * One generator per binder instance. nextInt(Integer.MAX_VALUE) yields ids from 0 to
	 * Integer.MAX_VALUE - 1.
	 */
	private final Random random = new Random();

	public ChatMessageWithTooltipBinder(Activity activityContext, Config config, Picasso picasso,

										boolean fromOperator, boolean isTimeStatusInsideBubble, boolean isOperatorNameInsideBubble, boolean areMessagesGroupedByDate) {
		super(activityContext, config, picasso, fromOperator, isTimeStatusInsideBubble, isOperatorNameInsideBubble, areMessagesGroupedByDate);
	}

	@Override
	public MessageWithTooltipHolder newViewHolder(ViewGroup parent) {
		final View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.nchat_item_chat_message_tooltip, parent, false);
		super.inflateTimeStatusView(view);
		super.inflateOperatorNameView(view);
		return new MessageWithTooltipHolder(view);
	}

	@Override
	public void bindViewHolder(MessageHolder viewHolder, ChatMessage item, int position) {
		super.bindViewHolder(viewHolder, item, position);
		bindViewHolder((MessageWithTooltipHolder) viewHolder, (ChatMessageWithTooltip) item);
	}

	private void bindViewHolder(MessageWithTooltipHolder viewHolder, ChatMessageWithTooltip item) {
		// The item text is wrapped in <u> tags and parsed as HTML to underline it, so any markup
		// already in the text is interpreted too.
		viewHolder.messageText.setText(Html.fromHtml("<u>" + item.getText() + "</u>"));
		final String tooltipText = item.getTooltipText();
		// Must run before setTooltipId, because it reads the previous id stored on the holder.
		clearOldTooltip(viewHolder);
		final int fakeViewId = random.nextInt(Integer.MAX_VALUE);
		viewHolder.setTooltipId(fakeViewId);
		// The listener captures this bind's id and tooltip text, so a tap always shows the current
		// item's tooltip.
		viewHolder.messageText.setOnClickListener((view) -> {
			// Removes a tooltip still open for this holder before showing a new one under the same
			// id.
			clearOldTooltip(viewHolder);
			final Tooltip.ClosePolicy closePolicy = (new Tooltip.ClosePolicy())
					.insidePolicy(true, false)
					.outsidePolicy(true, false);
			final Tooltip.TooltipView toolTipView = Tooltip.make(
					activityContext,
					new Tooltip.Builder(fakeViewId)
							.anchor(viewHolder.messageText, Tooltip.Gravity.BOTTOM)
							.closePolicy(closePolicy, -1)
							.showDelay(300)
							.text(tooltipText)
							.withStyleId(R.style.ChatUITheme_ToolTipLayout)
							.maxWidth(800)
							.withArrow(true)
							.withOverlay(true)
							.build()
			);
			// Each tap creates and shows a new tooltip view.
			toolTipView.show();
		});
	}

	private void clearOldTooltip(MessageWithTooltipHolder viewHolder) {
		final int oldFakeViewId = viewHolder.getTooltipId();
		// An id of 0 is treated as having no tooltip; any other id is removed through the library
		// by that id.
		if (oldFakeViewId != 0) {
			Tooltip.remove(activityContext, oldFakeViewId);
		}
	}
}
