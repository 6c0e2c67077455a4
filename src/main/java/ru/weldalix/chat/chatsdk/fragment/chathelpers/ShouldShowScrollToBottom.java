/*
 * Watches scroll events to tell whether the conversation list's last item is fully on screen, and
 * calls shouldShow only when that answer changes, starting from hidden.
 */
package ru.weldalix.chat.chatsdk.fragment.chathelpers;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.weldalix.chat.chatsdk.ui.conversation.ConversationAdapter;

/**
 * Scroll listener that reports whether the scroll-to-bottom button should be shown, i.e. whether the last item
 * is not completely visible.
 */
public abstract class ShouldShowScrollToBottom extends RecyclerView.OnScrollListener {
    private boolean scrollToBottomVisible = false;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Both casts require a LinearLayoutManager and a ConversationAdapter; any other type
        // throws ClassCastException.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        ConversationAdapter adapter = (ConversationAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // With no layout manager or an empty list, the state is left as it is.
            if (linearLayoutManager == null || adapter.getItemCount() == 0) return;
            int lastCompletelyVisibleItem = linearLayoutManager.findLastCompletelyVisibleItemPosition();
            // Example: with 10 items and item 9 fully visible, the button is hidden; if only item
            // 8 is complete, or none is (NO_POSITION, -1), it is shown.
            boolean needScrollToBottom = lastCompletelyVisibleItem != adapter.getItemCount() - 1;
            if (needScrollToBottom != scrollToBottomVisible) {
                scrollToBottomVisible = needScrollToBottom;
                shouldShow(scrollToBottomVisible);
            }
        }
    }

    public abstract void shouldShow(boolean shouldShow);
}
