/*
 * Renders the conversation footer that carries the welcome message. The whole footer is hidden
 * when there is no message or when the item says not to show it. Otherwise the message is rendered
 * as linkified HTML with clickable links.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder;

import android.app.Activity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.ui.BaseBinder;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.FooterHolder;
import ru.weldalix.chat.chatsdk.ui.conversation.items.FooterItem;
import ru.weldalix.chat.chatsdk.util.ext.TextViewExtKt;

public class FooterBinder extends BaseBinder<FooterHolder, FooterItem> {

	public FooterBinder(Activity activityContext) {
		super(activityContext);
	}

	@Override
	public FooterHolder newViewHolder(ViewGroup parent) {
		final View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.nchat_item_chat_conversation_footer, parent, false);
		return new FooterHolder(view);
	}

	@Override
	public void bindViewHolder(FooterHolder viewHolder, FooterItem item, int position) {
		// Null or "" hides the footer, and in that case the text view is left as it was.
		if (TextUtils.isEmpty(item.getWelcomeMessage())) {
			viewHolder.view.setVisibility(View.GONE);
		} else {
			// The text is set whenever a message exists, even when isShowWelcomeMessage keeps the
			// footer hidden.
			viewHolder.view.setVisibility(item.isShowWelcomeMessage() ? View.VISIBLE : View.GONE);
			viewHolder.welcomeText.setText(HtmlHelper.linkifyHtml(activityContext, item.getWelcomeMessage(), Linkify.ALL));
			// Lets links produced by linkifyHtml respond to taps.
			TextViewExtKt.trySetMovementMethod(viewHolder.welcomeText, LinkMovementMethod.getInstance());
		}
	}
}
