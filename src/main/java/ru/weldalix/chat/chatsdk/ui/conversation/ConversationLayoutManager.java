package ru.weldalix.chat.chatsdk.ui.conversation;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical layout manager for the conversation list.
 */
public class ConversationLayoutManager extends LinearLayoutManager {

    /**
     * The list is the RecyclerView this manager is made for; the caller still sets it on the list.
     */
    public ConversationLayoutManager(Context context, RecyclerView list) {
        // Vertical and not reversed, so adapter position 0 is laid out at the top.
        super(context, RecyclerView.VERTICAL, false);
    }
}
