/*
 * A Button whose left compound drawable is tinted from two styled colors, one for the pressed
 * state and one for all others. The styled constructors read both colors, defaulting to black,
 * then wrap the left drawable in a StateDrawable that reapplies the tint on each state change. The
 * one-argument constructor does neither, so both colors stay 0 and nothing is wrapped.
 */
package ru.weldalix.chat.chatsdk.ui.internal;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import ru.weldalix.chat.chatsdk.R;

public class ColorableCompoundDrawablesButton extends Button {

    private int color;
    private int colorPressed;

    public ColorableCompoundDrawablesButton(Context context) {
        super(context);
    }

    public ColorableCompoundDrawablesButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorableCompoundDrawablesButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public ColorableCompoundDrawablesButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                                                                     R.styleable.ColorableCompoundDrawablesButton,
                                                                     defStyleAttr, 0);
        final Resources resources = context.getResources();
        // Black from the resources is the fallback when neither the XML nor the style sets the
        // attribute.
        color = typedArray.getColor(R.styleable.ColorableCompoundDrawablesButton_ccdb_color_filter,
                                    resources.getColor(android.R.color.black));
        colorPressed = typedArray.getColor(R.styleable.ColorableCompoundDrawablesButton_ccdb_color_filter_pressed,
                                           resources.getColor(android.R.color.black));
        typedArray.recycle();
        final Drawable left = getCompoundDrawables()[0];
        if (left != null) {
            // Passing null for the other three sides clears them, so only the wrapped left
            // drawable remains.
            setCompoundDrawablesWithIntrinsicBounds(new StateDrawable(new Drawable[]{left}), null, null, null);
        }
    }

    /**
     * A single-layer LayerDrawable that picks its color filter from the state set; because
     * isStateful returns true, the framework delivers state changes to it.
     */
    private class StateDrawable extends LayerDrawable {
        public StateDrawable(Drawable[] layers) {
            super(layers);
        }

        @Override
        protected boolean onStateChange(int[] states) {
            // A pressed entry applies colorPressed and ends the loop; any other entry applies
            // color. For {enabled, pressed}, color is set first and then replaced by colorPressed.
            // For {enabled}, color stays. An empty array leaves the previous filter in place.
            for (int state : states) {
                if (state == android.R.attr.state_pressed) {
                    super.setColorFilter(colorPressed, PorterDuff.Mode.SRC_ATOP);
                    break;
                } else {
                    super.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
            }
            return super.onStateChange(states);
        }

        @Override
        public boolean isStateful() {
            return true;
        }
    }
}
