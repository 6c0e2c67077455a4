package ru.weldalix.chat.chatsdk.ui.conversation.binder;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import ru.weldalix.chat.chatsdk.ui.BaseBinder;

/**
 * Base of the binders for chat event rows in the conversation list.
 */
public abstract class BaseConversationBinder<VH extends RecyclerView.ViewHolder, ITEM> extends BaseBinder<VH, ITEM> {

    /**
     * Takes an Activity, not just any Context, and passes it on to BaseBinder.
     */
    public BaseConversationBinder(Activity activityContext) {
        super(activityContext);
    }
}
