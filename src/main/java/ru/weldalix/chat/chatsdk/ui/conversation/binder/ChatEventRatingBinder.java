/*
 * Shows a rating event as a row of star buttons. newViewHolder builds the row once for each
 * holder: it clears rating_layout and inflates maxRating LikeButton stars into it, all disabled so
 * they only display. It hands that list to the RatingHolder, and bindViewHolder then passes the
 * item's rating to holder.setRating.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.model.event.ChatEventRating;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.RatingHolder;
import ru.weldalix.chat.chatsdk.ui.view.like.LikeButton;

/** Binder для события рейтинга */
public class ChatEventRatingBinder extends BaseConversationBinder<RatingHolder, ChatEventRating>
{
    /**
     * Fixed at construction, so every holder this binder creates gets the same number of stars.
     */
    private int maxRating;

    public ChatEventRatingBinder(Activity activityContext)
    {
        // Five stars when no count is given.
        this(activityContext, 5);
    }

    public ChatEventRatingBinder(Activity activityContext, int maxRating)
    {
        super(activityContext);
        this.maxRating = maxRating;
    }

    @Override
    public RatingHolder newViewHolder(ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(activityContext);
        View view = inflater.inflate(R.layout.nchat_item_chat_event_rating, parent, false);
        ViewGroup ratingLayout = view.findViewById(R.id.rating_layout);
        ArrayList<LikeButton> ratingStars = new ArrayList<>(this.maxRating);

        // Clears whatever the layout file put inside rating_layout, so the row holds exactly the
        // stars added below; for example, maxRating 5 gives five stars.
        ratingLayout.removeAllViews();
        for(int i = 0; i < this.maxRating; i++)
        {
            // Inflated against parent but not attached to it; addView then places the star in
            // ratingLayout.
            LikeButton star = (LikeButton) inflater.inflate(R.layout.nchat_star_item, parent, false);
            // Disabled so that the user cannot change a rating that is only being displayed.
            star.setEnabled(false);
            ratingLayout.addView(star);
            ratingStars.add(star);
        }

        return new RatingHolder(view, ratingStars);
    }

    @Override
    public void bindViewHolder(RatingHolder holder, ChatEventRating item, int position)
    {
        holder.setRating(item.getRating());
    }
}
