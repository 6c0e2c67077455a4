/*
 * An ImageView tinted with one color. The styled constructors read the color from the
 * civ_color_filter attribute, defaulting to black, and apply it. setColorFilterColor replaces the
 * stored color and applies the new one, and getColorFilterColor returns the stored value. The
 * one-argument constructor applies nothing, leaving the stored color at 0.
 */
package ru.weldalix.chat.chatsdk.ui.internal;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import ru.weldalix.chat.chatsdk.R;

public class ColorableImageView extends ImageView {
    private int colorFilterColor;

    public ColorableImageView(Context context) {
        super(context);
    }

    public ColorableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public ColorableImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ColorableImageView,
                                                                     defStyleAttr, 0);
        final Resources resources = context.getResources();
        colorFilterColor = typedArray.getColor(R.styleable.ColorableImageView_civ_color_filter,
                                               resources.getColor(android.R.color.black));
        typedArray.recycle();

        // ImageView.setColorFilter(int) tints with SRC_ATOP, so the color replaces the image's
        // colors while its transparency is kept.
        setColorFilter(colorFilterColor);
    }

    public void setColorFilterColor(final int colorFilterColor) {
        // The field is updated along with the filter, so the getter matches the last color set
        // through this method or init.
        this.colorFilterColor = colorFilterColor;
        setColorFilter(colorFilterColor);
    }

    public int getColorFilterColor() {
        return colorFilterColor;
    }
}
