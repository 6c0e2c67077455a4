/*
 * Lifts a dialog container above a Snackbar in a CoordinatorLayout: the layout reports Snackbar
 * moves and removal, and the child follows the bar's visible top edge, returning to rest when the
 * bar goes.
 */
package ru.weldalix.chat.chatsdk.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

public class ChatDialogFragmentBehavior extends CoordinatorLayout.Behavior<ViewGroup> {

    public ChatDialogFragmentBehavior(Context context, AttributeSet attrs) {
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, ViewGroup child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, ViewGroup child, View dependency) {
        // A bar of height 120 at translation 0 gives -120; while sliding in at 120 it gives min(0,
        // 0), so the child never moves down.
        child.setTranslationY(Math.min(0f, dependency.getTranslationY() - dependency.getHeight()));

        return true;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, ViewGroup child, View dependency) {

        child.setTranslationY(0f);
    }


}
