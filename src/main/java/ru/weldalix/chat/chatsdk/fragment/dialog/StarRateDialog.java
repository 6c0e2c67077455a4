/*
 * Presents a star-rating prompt whose stars are LikeButton views built by the nested RateBar, and
 * reports the outcome through StarDialogListener. The get factory stores the star count, initial
 * rating and prompt text in fields; onSaveInstanceState copies them to the bundle and onCreateView
 * restores them after recreation. OK with no stars shows an info message in the ViewSwitcher,
 * while OK with a rating calls onSelect without closing. Cancel calls onCancel and dismisses. Each
 * show clears the answered flag, and onDismiss reports onCancel only if neither button answered
 * first.
 */
package ru.weldalix.chat.chatsdk.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.ui.view.like.LikeButton;
import ru.weldalix.chat.chatsdk.ui.view.like.OnLikeListener;

public class StarRateDialog extends DialogFragment {

    private static final String KEY_TEXT = "TEXT";
    private static final String KEY_STARS_COUNT = "STARS_COUNT";
    private static final String KEY_RATING = "RATING";
    private static final int SWITCHER_RATE_BUTTON = 0;
    private static final int SWITCHER_INFO_MESSAGE = 1;
    private String requestText;
    private int starsCount;
    /**
     * Rating as a count of lit stars, where 0 means none. The RateBar callback keeps it in step,
     * so the value saved on rotation matches the stars on screen.
     */
    private int rating;
    private TextView rateRequestText;
    private LinearLayout ratingBarNew;
    private ViewSwitcher stateSwitcher;
    private Button okButton;
    private Button cancelButton;
    /**
     * Set by show and cleared in onDismiss, so isShowing tells whether this instance is between
     * those two calls.
     */
    private boolean isShowing;
    /** OK or cancel has been reported for this showing, so its dismissal reports nothing more. */
    private boolean answered;

    @Nullable
    private StarDialogListener starDialogListener;

    /**
     * The values go into plain fields, not arguments, so only the restore in onCreateView carries
     * them across recreation. The listener is not saved and stays null on a recreated instance
     * until setStarDialogListener is called again.
     */
    public static StarRateDialog get(int starsCount, int rating, String requestText) {
        StarRateDialog dialog = new StarRateDialog();
        dialog.starsCount = starsCount;
        dialog.rating = rating;
        dialog.requestText = requestText;
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.nchat_fragment_rating_dialog, container, false);
        rateRequestText = rootView.findViewById(R.id.rate_request_text);
        ratingBarNew = rootView.findViewById(R.id.rate_request_stars_new);
        stateSwitcher = rootView.findViewById(R.id.switcher);
        okButton = rootView.findViewById(R.id.ok_button);
        cancelButton = rootView.findViewById(R.id.cancel_button);

        // A recreated fragment comes back with default fields, so the saved bundle overrides
        // whatever get stored.
        if (savedInstanceState != null) {
            requestText = savedInstanceState.getString(KEY_TEXT);
            starsCount = savedInstanceState.getInt(KEY_STARS_COUNT);
            rating = savedInstanceState.getInt(KEY_RATING);
        }

        if (requestText != null) {
            rateRequestText.setText(requestText);
        }

        // The callback copies the bar's rating into the saved field. Once any star is lit, it
        // swaps the info message back to the OK button.
        RateBar rateBar = new RateBar(getContext(), ratingBarNew, ratingBar -> {
            rating = ratingBar.getRating();
            if (ratingBar.getRating() > 0) {
                stateSwitcher.setDisplayedChild(SWITCHER_RATE_BUTTON);
            }
        });
        // Stars are built before the rating is applied, because setRating indexes into the star
        // list that setNumStars fills.
        rateBar.setNumStars(starsCount);
        rateBar.setRating(rating);

        okButton.setOnClickListener(view -> {
            // Zero means no star is lit; OK then only shows the info message and leaves the dialog
            // open and unanswered.
            if (rateBar.getRating() == 0) {
                stateSwitcher.setDisplayedChild(SWITCHER_INFO_MESSAGE);
            } else {
                // Marked before calling out, so that a dismissal triggered from onSelect is not
                // also reported as a cancel.
                answered = true;
                if (starDialogListener != null) {
                    starDialogListener.onSelect(rateBar.getRating());
                }
            }
        });

        cancelButton.setOnClickListener(view -> {
            answered = true;
            if (starDialogListener != null) {
                starDialogListener.onCancel();
            }
            // answered is already true, so the onDismiss that follows does not call onCancel a
            // second time.
            dismiss();
        });

        return rootView;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        super.show(manager, tag);
        // Set after super.show, whose fragment transaction runs later, so both flags are in place
        // before the dialog can be dismissed.
        isShowing = true;
        answered = false;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dismissal without OK or cancel (back, a tap outside, the screen's stop) reports onCancel.
        if (starDialogListener != null && !answered) {
            starDialogListener.onCancel();
        }
        isShowing = false;
    }

    public boolean isShowing() {
        return isShowing;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, the attribute resolves to a style resource id. If the theme lacks
        // the attribute, resourceId stays 0 and Dialog falls back to the context's default dialog
        // theme.
        requireContext().getTheme().resolveAttribute(R.attr.nchat_rating_dialog_theme, typedValue, true);

        Dialog dialog = new Dialog(requireContext(), typedValue.resourceId);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TEXT, this.requestText);
        outState.putInt(KEY_STARS_COUNT, this.starsCount);
        outState.putInt(KEY_RATING, this.rating);
    }

    public void setStarDialogListener(@Nullable StarDialogListener starDialogListener) {
        this.starDialogListener = starDialogListener;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    /**
     * Maps star index 0..9 to the ids nchat_star1..nchat_star10; any other index gets the first
     * star's id.
     */
    private static int idByNum(int num) {
        switch (num) {
            case 0:
                return R.id.nchat_star1;
            case 1:
                return R.id.nchat_star2;
            case 2:
                return R.id.nchat_star3;
            case 3:
                return R.id.nchat_star4;
            case 4:
                return R.id.nchat_star5;
            case 5:
                return R.id.nchat_star6;
            case 6:
                return R.id.nchat_star7;
            case 7:
                return R.id.nchat_star8;
            case 8:
                return R.id.nchat_star9;
            case 9:
                return R.id.nchat_star10;
            default:
                return R.id.nchat_star1;
        }
    }

    public interface StarDialogListener {
        void onSelect(int rating);

        void onCancel();
    }

    /**
     * Builds one LikeButton per star inside parent and keeps them lit from the first star up to
     * the chosen one. rating is zero-based, with -1 meaning none, and getRating adds one.
     * clickedInCode marks stars that the bar toggles itself, so their callbacks are not taken as
     * taps.
     */
    static class RateBar {
        private Context context;
        private ViewGroup parent;
        private int starsCount;
        private List<LikeButton> stars = new ArrayList<>();
        private StarClickListener starOnClickListener;
        private int rating = -1;
        private boolean[] clickedInCode;
        /**
         * Handler bound to the thread that builds the bar; the light-up clicks are posted to it
         * instead of running inside the current click callback.
         */
        private Handler handler = new Handler();

        interface StarClickListener {
            void onStarClicked(RateBar ratingBar);
        }

        RateBar(Context context, ViewGroup parent, StarClickListener starOnClickListener) {
            this.context = context;
            this.parent = parent;
            this.starOnClickListener = starOnClickListener;
        }

        void setNumStars(int count) {
            // Empties the container before inflating count new stars into it.
            parent.removeAllViews();
            starsCount = count;
            LayoutInflater li = LayoutInflater.from(context);

            for (int i = 0; i < count; i++) {
                final int starIndex = i;
                LikeButton v = (LikeButton) li.inflate(R.layout.nchat_star_item, parent, false);
                v.setId(idByNum(i));
                parent.addView(v);
                v.setOnLikeListener(new OnLikeListener() {
                    @Override
                    public void liked(LikeButton likeButton) {
                        // A set flag means this toggle came from setRatingByClick. The flag is
                        // consumed and the toggle ignored, so the programmatic click does not
                        // start another rating change.
                        if (clickedInCode[starIndex]) {
                            clickedInCode[starIndex] = false;
                        } else {
                            setRatingByClick(starIndex, false);
                        }
                    }

                    @Override
                    public void disliked(LikeButton likeButton) {
                        if (clickedInCode[starIndex]) {
                            clickedInCode[starIndex] = false;
                        } else {
                            // A tap on a lit star turns it off. Passing true lights it again along
                            // with every star before it, so tapping a lit star sets the rating to
                            // that star instead of removing it.
                            setRatingByClick(starIndex, true);
                        }
                    }
                });
                stars.add(v);
            }
            clickedInCode = new boolean[stars.size()];
        }

        /**
         * liked true fills stars 0..position; liked false, from liking the star at position, which
         * is lit already, fills only 0..position-1. Stars after position are cleared either way.
         */
        private void setRatingByClick(int position, boolean liked) {
            // Example: tapping the dark third star (position 2) of five sets rating 2 and lights
            // stars 0 and 1, since the third lit itself. It clears stars 3 and 4, and getRating
            // then returns 3.
            rating = position;
            for (int i = 0; i <= (liked ? position : position - 1); i++) {
                final LikeButton likeButton = stars.get(i);
                final int starIndex = i;
                // Each light-up is posted rather than run at once and skips stars already lit, so
                // only dark stars get a marked programmatic click.
                handler.postDelayed(() -> {
                    if (!likeButton.isLiked()) {
                        clickedInCode[starIndex] = true;
                        likeButton.onClick(likeButton);
                    }
                }, 0);
            }
            int start = position + 1;
            for (int i = start; i < starsCount; i++) {
                stars.get(i).setLiked(false);
            }
            // Every flag is cleared after start*100 ms, for example 300 ms for position 2. A flag
            // that its callback did not consume would otherwise swallow the next real tap on that
            // star.
            handler.postDelayed(() -> Arrays.fill(clickedInCode, false), start * 100);
            if (starOnClickListener != null) {
                starOnClickListener.onStarClicked(this);
            }
        }

        int getRating() {
            return rating + 1;
        }

        /**
         * Takes a 1-based star count. setRating(3) lights stars 0..2; setRating(0) passes -1,
         * lights none, clears every star and leaves getRating at 0. Either way the click listener
         * fires.
         */
        void setRating(final int position) {
            setRatingByClick(position - 1, true);
        }
    }
}
