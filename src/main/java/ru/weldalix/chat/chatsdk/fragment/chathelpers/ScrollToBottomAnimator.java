/*
 * Shows or hides the scroll-to-bottom button with a 300 ms animation: showing fades it to full
 * opacity and moves it back to its resting offset, while hiding fades it out, slides it down and
 * then makes it gone.
 */
package ru.weldalix.chat.chatsdk.fragment.chathelpers;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewPropertyAnimator;

import ru.weldalix.chat.chatsdk.ui.common.SimpleAnimatorListener;

public class ScrollToBottomAnimator {
    private final View scrollToBottom;

    public ScrollToBottomAnimator(View scrollToBottom) {
        this.scrollToBottom = scrollToBottom;
    }

    public void show(boolean shouldShow) {
        // Cancels any ViewPropertyAnimator animation on the button first, so it does not drive
        // alpha or translation at the same time as the new set.
        ViewPropertyAnimator animator = scrollToBottom.animate();
        animator.cancel();

        if (shouldShow) {
            AnimatorSet animatorSet = new AnimatorSet();
            // Both animators run from the button's current values, so a show started halfway
            // through a hide continues from that point.
            animatorSet.playTogether(
                ObjectAnimator.ofFloat(scrollToBottom, View.ALPHA, 1),
                ObjectAnimator.ofFloat(scrollToBottom, View.TRANSLATION_Y, 0)
            );
            animatorSet.setDuration(300);
            animatorSet.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Made visible at the start so the fade-in can be seen, even when a previous
                    // hide left the button gone.
                    scrollToBottom.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    scrollToBottom.setVisibility(View.VISIBLE);
                }
            });

            animatorSet.start();
        } else {
            // Fades out while sliding 200 pixels down over 300 ms, then is gone, so it takes no
            // more taps.
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                ObjectAnimator.ofFloat(scrollToBottom, View.ALPHA, 0),
                ObjectAnimator.ofFloat(scrollToBottom, View.TRANSLATION_Y, 200)
            );
            animatorSet.setDuration(300);
            animatorSet.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    scrollToBottom.setVisibility(View.GONE);
                }
            });
            animatorSet.start();
        }
    }
}
