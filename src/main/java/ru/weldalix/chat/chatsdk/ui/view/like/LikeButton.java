/*
 * Keeps one boolean and mirrors it in the image through showState, which the constructor calls so
 * a new star starts unlit. Clicks and setLiked reach the image along the same path. Only onClick
 * calls the listener, and it does so after the state has flipped, so isLiked already gives the new
 * value inside the callback.
 */
package ru.weldalix.chat.chatsdk.ui.view.like;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Star that toggles between lit and unlit on each click and reports the change to its
 * {@link OnLikeListener}. {@link #setLiked(boolean)} changes the star without reporting.
 */
public class LikeButton extends AppCompatImageView implements View.OnClickListener {
    private boolean liked = false;
    private OnLikeListener onLikeListener;

    public LikeButton(Context context) {
        this(context, null);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LikeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The view is its own click listener; a caller's later setOnClickListener would replace it
        // and stop the toggling.
        setOnClickListener(this);
        showState();
    }

    public void setOnLikeListener(OnLikeListener onLikeListener) {
        this.onLikeListener = onLikeListener;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
        showState();
    }

    @Override
    public void onClick(View v) {
        // The state flips before the callback, so liked() fires when the star has just turned on.
        setLiked(!liked);
        // Without a listener a click only toggles the star.
        if (onLikeListener != null) {
            if (liked) {
                onLikeListener.liked(this);
            } else {
                onLikeListener.disliked(this);
            }
        }
    }

    private void showState() {
        setImageResource(liked ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
    }
}
