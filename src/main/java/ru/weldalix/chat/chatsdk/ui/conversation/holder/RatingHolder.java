package ru.weldalix.chat.chatsdk.ui.conversation.holder;

import android.view.View;

import java.util.ArrayList;

import ru.weldalix.chat.chatsdk.ui.BaseHolder;
import ru.weldalix.chat.chatsdk.ui.view.like.LikeButton;

/**
 * Holder for a rating event row: a fixed row of stars, of which the first rating ones are lit.
 */
public class RatingHolder extends BaseHolder {
    private final ArrayList<LikeButton> ratingStars;

    public RatingHolder(final View itemView, ArrayList<LikeButton> ratingStars) {
        super(itemView);
        this.ratingStars = ratingStars;
    }

    public void setRating(int rating) {
        for (int i = 0; i < ratingStars.size(); i++) {
            // Star i is lit when i < rating: 3 of 5 lights stars 0 to 2; 0 lights none. setLiked
            // reports nothing to listeners.
            ratingStars.get(i).setLiked(i < rating);
        }
    }
}
