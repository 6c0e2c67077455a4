/*
 * An AppCompatImageButton whose image is tinted from two styled colors, one while pressed and one
 * otherwise. In the styled constructor, init reads both colors, defaulting to black. It then takes
 * the image from android:src or, failing that, from app:srcCompat, and replaces it with a
 * StateDrawable wrapper that reapplies the tint whenever the button's state changes. The
 * one-argument constructor skips all of this, so no tint is applied.
 */
package ru.weldalix.chat.chatsdk.ui.internal;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageButton;

import ru.weldalix.chat.chatsdk.R;

public class ColorableImageButton extends AppCompatImageButton {
    private int color;
    private int colorPressed;

    public ColorableImageButton(Context context) {
        super(context);
    }

    public ColorableImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorableImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ColorableImageButton,
                                                                     defStyleAttr, 0);
        final Resources resources = context.getResources();
        color = typedArray.getColor(R.styleable.ColorableImageButton_cib_color_filter,
                                    resources.getColor(android.R.color.black));
        colorPressed = typedArray.getColor(R.styleable.ColorableImageButton_cib_color_filter_pressed,
                                           resources.getColor(android.R.color.black));
        typedArray.recycle();

        // The image is resolved from the attributes, and the wrapper set below replaces the
        // drawable the superclass loaded.
        final Drawable drawable = getImage(context, attrs, defStyleAttr);

        if (drawable != null) {
            setImageDrawable(new StateDrawable(new Drawable[]{drawable}));
        }
    }

    private static Drawable getImage(Context context, AttributeSet attrs, int defStyleAttr) {
        // android:src wins; srcCompat is tried only when src yields no drawable.
        final Drawable src = getImageByAttr(context, attrs, defStyleAttr, android.R.attr.src);
        if (src == null) {
            return getImageByAttr(context, attrs, defStyleAttr, R.attr.srcCompat);
        } else {
            return src;
        }
    }

    /**
     * Reads one attribute from the XML or the style. getIndexCount is above 0 only when that
     * attribute was given, and its resource id is then loaded through AppCompatResources, which
     * also resolves vector drawables. The array is recycled on both paths before returning.
     */
    private static Drawable getImageByAttr(Context context, AttributeSet attrs, int defStyleAttr, int attr) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{attr}, defStyleAttr, 0);
        if (typedArray.getIndexCount() > 0) {
            final Drawable drawable = AppCompatResources.getDrawable(context, typedArray.getResourceId(0, 0));
            typedArray.recycle();
            return drawable;
        }
        typedArray.recycle();
        return null;
    }

    private class StateDrawable extends LayerDrawable {
        public StateDrawable(Drawable[] layers) {
            super(layers);
        }

        @Override
        protected boolean onStateChange(int[] states) {
            // Pressed wins: a pressed entry sets colorPressed and ends the loop, other entries set
            // color, and an empty state array keeps the last filter.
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
            // Returning true makes the framework pass state changes to onStateChange above.
            return true;
        }
    }
}
