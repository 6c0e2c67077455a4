/*
 * Inflates an error row and shows the error item's message in it.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.ui.BaseBinder;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.ErrorHolder;
import ru.weldalix.chat.chatsdk.ui.conversation.items.ErrorItem;

public class ErrorBinder extends BaseBinder<ErrorHolder, ErrorItem> {
    public ErrorBinder(Activity activityContext) {
        super(activityContext);
    }

    public ErrorHolder newViewHolder(ViewGroup parent) {
        // Inflates with the activity context stored by the base binder rather than the parent's
        // context.
        final View view = LayoutInflater.from(activityContext)
                .inflate(R.layout.nchat_item_chat_error, parent, false);
        return new ErrorHolder(view);
    }

    public void bindViewHolder(ErrorHolder viewHolder, ErrorItem item, int position) {
        // The message is set on every bind, replacing whatever text a reused holder showed before.
        viewHolder.errorText.setText(item.getErrorMessage());
    }
}
