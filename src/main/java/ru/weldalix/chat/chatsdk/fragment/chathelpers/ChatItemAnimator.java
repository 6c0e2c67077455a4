/*
 * Turns off change animations for the chat list: when an item changes, its old and new holders are
 * reported finished at once, and a changed item keeps its own holder instead of getting a copy.
 */
package ru.weldalix.chat.chatsdk.fragment.chathelpers;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

/** Item animator that is used by the chat list. Change animations are disabled, so item changes are finished
 * immediately without animation. */
public class ChatItemAnimator extends DefaultItemAnimator {
    public ChatItemAnimator() {
        setSupportsChangeAnimations(false);
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromLeft, int fromTop, int toLeft, int toTop) {
        if (getSupportsChangeAnimations()) {
            return super.animateChange(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop);
        } else {
            // With one holder for both the old and the new item, it is finished once, as the old
            // item, so it is not reported twice.
            if (oldHolder == newHolder) {
                if (oldHolder != null) {
                    dispatchChangeFinished(oldHolder, true /* oldItem */);
                }

                return false;
            }
            if (oldHolder != null) {
                dispatchChangeFinished(oldHolder, true /* oldItem */);
            }
            if (newHolder != null) {
                dispatchChangeFinished(newHolder, false /* oldItem */);
            }

            // Returning false tells RecyclerView that no animation is pending, so nothing waits
            // for runPendingAnimations.
            return false;
        }
    }

    @Override
    public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder holder) {
        // Returning true lets a changed item be rebound in its own holder, which is why oldHolder
        // and newHolder can be the same above.
        return true;
    }
}
