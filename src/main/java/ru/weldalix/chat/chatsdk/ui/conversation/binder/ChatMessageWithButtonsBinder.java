/*
 * Renders chat messages that carry a list of reply options. When the message allows buttons, the
 * options are placed in the bubble's wrapper, either as one button per option or, for six or more
 * options, as a single searchable dropdown. The public bindViewHolder first lets the parent binder
 * fill the shared parts of the bubble. It then casts to the buttons holder and message types and
 * passes them to the private overload. Both display paths report a choice through the same
 * MessageButtonClick callback, with the option's text and value.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.chatapi.config.Config;
import ru.weldalix.chat.chatsdk.model.event.ChatMessage;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageButton;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithButtons;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageHolder;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageWithButtonsHolder;
import ru.weldalix.chat.chatsdk.ui.view.searchablespinner.SearchableSpinner;

public class ChatMessageWithButtonsBinder extends ChatMessageBinder {

	/**
	 * Receives the text and value of whichever option the user picks, whether it came from a plain
	 * button or from the dropdown.
	 */
	private final MessageButtonClick buttonClickListener;

	public ChatMessageWithButtonsBinder(Activity activityContext, Config config, Picasso picasso,
										MessageButtonClick buttonClickListener, boolean fromOperator, boolean isTimeStatusInsideBubble, boolean isOperatorNameInsideBubble, boolean areMessagesGroupedByDate) {
		super(activityContext, config, picasso, fromOperator, isTimeStatusInsideBubble, isOperatorNameInsideBubble, areMessagesGroupedByDate);
		this.buttonClickListener = buttonClickListener;
	}

	@Override
	public MessageWithButtonsHolder newViewHolder(ViewGroup parent) {
		final View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.nchat_item_chat_message_buttons, parent, false);
		// Adds the shared time/status and operator-name views to the inflated item before the
		// holder is built around it.
		super.inflateTimeStatusView(view);
		super.inflateOperatorNameView(view);
		return new MessageWithButtonsHolder(view);
	}

	public void bindViewHolder(MessageHolder viewHolder, ChatMessage item, int position) {
		super.bindViewHolder(viewHolder, item, position);
		// These casts assume this binder only receives MessageWithButtonsHolder holders and
		// ChatMessageWithButtons items; any other type throws ClassCastException.
		final MessageWithButtonsHolder withButtonsHolder = (MessageWithButtonsHolder) viewHolder;
		final ChatMessageWithButtons message = (ChatMessageWithButtons) item;
		bindViewHolder(withButtonsHolder, message);
	}

	private void bindViewHolder(MessageWithButtonsHolder viewHolder, ChatMessageWithButtons item) {
		// Cleared first so that views from an earlier bind of the same holder do not remain. When
		// buttons are disabled, the wrapper is left empty.
		viewHolder.buttonsWrapper.removeAllViews();
		List<ChatMessageButton> buttonList = item.getButtonList();
		final LayoutInflater inflater = LayoutInflater.from(activityContext);
		if (item.isButtonsEnabled()) {
			// Zero to five options become separate buttons, and six or more collapse into one
			// dropdown. For example, 5 options give 5 buttons, while 6 give a single spinner.
			if (buttonList.size() < 6) {
				simpleButtonView(buttonList, inflater, viewHolder);

			} else {
				searchableButtonView(buttonList, inflater, viewHolder);
			}
		}
	}

	private void simpleButtonView(List<ChatMessageButton> buttonList, LayoutInflater inflater,
								  MessageWithButtonsHolder viewHolder) {
		for (final ChatMessageButton button : buttonList) {
			final Button view = (Button) inflater.inflate(R.layout.nchat_in_message_button, viewHolder.buttonsWrapper,
					false);
			view.setText(button.getText());
			viewHolder.buttonsWrapper.addView(view);
			// The lambda captures this loop's button model, so each view reports its own option's
			// text and value.
			view.setOnClickListener(v -> {
				final String value = button.getValue();
				final String text = button.getText();
				buttonClickListener.onClick(text, value);
			});
		}
	}

	private void searchableButtonView(List<ChatMessageButton> buttonList, LayoutInflater inflater,
									  MessageWithButtonsHolder viewHolder) {
		// Labels are collected in buttonList order, so an adapter position equals the matching
		// buttonList index.
		List<String> buttonText = new ArrayList<>();
		for (ChatMessageButton chatMessageButton : buttonList) {
			buttonText.add(chatMessageButton.getText());
		}
		final SearchableSpinner view = (SearchableSpinner) inflater.inflate(R.layout.nchat_item_chat_attribute_searchable_spinner,
				viewHolder.buttonsWrapper, false);
		// The resource id of -1 is not needed by the overridden getView and getDropDownView, which
		// inflate their own layouts.
		StringSpinnerAdapter adapter = new StringSpinnerAdapter(activityContext, -1, buttonText);
		view.setTitle(activityContext.getString(R.string.nchat_dropdown_hint));
		view.setPositiveButton(activityContext.getString(R.string.nchat_dropdown_close));
		view.setAdapter(adapter);
		view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
				// This index is valid for buttonList because buttonText was built from it in the
				// same order.
				ChatMessageButton chatMessageButton = buttonList.get(index);
				String value = chatMessageButton.getValue();
				String text = chatMessageButton.getText();
				buttonClickListener.onClick(text, value);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		viewHolder.buttonsWrapper.addView(view);
	}

	/**
	 * Ignores convertView and inflates a fresh TextView on every call. It uses one layout for
	 * dropdown rows and another for the collapsed, selected view.
	 */
	private class StringSpinnerAdapter extends ArrayAdapter<String> {

		public StringSpinnerAdapter(Context context, int resource, List<String> list) {
			super(context, resource, list);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			final TextView view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.nchat_prechat_dropdown_item, parent, false);
			view.setText(getItem(position));
			return view;
		}

		@Override
		public TextView getView(int position, View convertView, ViewGroup parent) {
			final TextView view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.nchat_prechat_dropdown_selected, parent, false);
			view.setText(getItem(position));
			return view;
		}
	}

	/**
	 * Called with the option's displayed label as text and its associated value.
	 */
	public interface MessageButtonClick {
		void onClick(String text, String value);
	}
}
