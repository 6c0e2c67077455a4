package ru.weldalix.chat.chatsdk.ui.view.like;

/**
 * Told when a {@link LikeButton} is switched on or off by a click.
 */
public interface OnLikeListener {
    /**
     * Called after the star has become lit; isLiked() is already true.
     */
    void liked(LikeButton likeButton);

    void disliked(LikeButton likeButton);
}
