/*
 * Draws a faint full ring and, on the same bounds, an accent-colored arc whose sweep is
 * progress/100 of a full turn starting at 12 o'clock. setProgress clamps the value and invalidates
 * the view. onDraw then rebuilds the square bounds from the current size and padding on every
 * pass, so no layout callback is needed. Both paints get their color from the theme once, in the
 * constructor.
 */
package ru.weldalix.chat.chatsdk.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress indicator from 0 to 100: a faint ring with an arc in the theme's accent color
 * that grows clockwise from the top.
 */
public class CircleProgress extends View {
    /**
     * 100 maps to a full 360-degree sweep in onDraw.
     */
    private static final int MAX_PROGRESS = 100;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private int progress = 0;

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Reads colorAccent from the context's theme, falling back to dark gray when it is not
        // set; the typed array is recycled once the color is read.
        final TypedArray typedArray = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        final int color = typedArray.getColor(0, Color.DKGRAY);
        typedArray.recycle();

        // 3dp in pixels, e.g. 9px at density 3.
        final float strokeWidth = 3 * getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setColor(color);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(color);
        // Set after setColor, because setColor replaces the alpha along with the color.
        trackPaint.setAlpha(0x40);
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        // For example 150 is stored as 100 and -5 as 0.
        this.progress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centered on the path, so the bounds shrink by half its width to keep the
        // ring from being clipped.
        final float inset = arcPaint.getStrokeWidth() / 2;
        arcBounds.set(getPaddingLeft() + inset,
                getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset,
                getHeight() - getPaddingBottom() - inset);
        // Keeps the circle round in a non-square view.
        final float size = Math.min(arcBounds.width(), arcBounds.height());
        // For example a 200x100 view with no padding and a 3px stroke gives 197x97 bounds, which
        // shrink by 50px on each side to a centered 97x97 square.
        arcBounds.inset((arcBounds.width() - size) / 2, (arcBounds.height() - size) / 2);
        canvas.drawOval(arcBounds, trackPaint);
        // Progress 25 sweeps 90 degrees, from the top to the right side.
        canvas.drawArc(arcBounds, -90, 360f * progress / MAX_PROGRESS, false, arcPaint);
    }
}
