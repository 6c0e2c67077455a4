// Small replacement for the sephiroth tooltip library (not served here): shows the tooltip's text
// in a PopupWindow below its anchor view. Arrows and the overlay are not drawn; the text takes the
// standard android: attributes (textColor, textSize, padding, background) of the given style.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public final class Tooltip {
    /** Tooltips made and not yet dismissed, by their id. */
    private static final Map<Integer, PopupTooltip> tooltips = new HashMap<>();

    private Tooltip() {
    }

    /**
     * Makes the tooltip; it appears on TooltipView.show. A tooltip made with the id of one still
     * shown replaces it.
     */
    public static TooltipView make(Context context, Builder builder) {
        remove(context, builder.id);
        PopupTooltip tooltip = new PopupTooltip(context, builder);
        tooltips.put(builder.id, tooltip);
        return tooltip;
    }

    /**
     * Hides the tooltip with this id, or cancels its pending show; an unknown id is ignored.
     */
    public static void remove(Context context, int id) {
        PopupTooltip tooltip = tooltips.remove(id);
        if (tooltip != null) {
            tooltip.hide();
        }
    }

    public interface TooltipView {
        void show();
    }

    public enum Gravity {
        BOTTOM
    }

    /**
     * Which touches close the tooltip: inside it and outside it. A touch outside is always passed
     * on to the views below.
     */
    public static final class ClosePolicy {
        private boolean closeOnInside;
        private boolean closeOnOutside;

        /**
         * The consume flag is ignored here; in the library it decides whether the touch is passed
         * on.
         */
        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            closeOnInside = close;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            closeOnOutside = close;
            return this;
        }
    }

    public static final class Builder {
        private final int id;
        private View anchor;
        private ClosePolicy closePolicy = new ClosePolicy();
        private long timeout;
        private long showDelay;
        private CharSequence text;
        private int styleId;
        private int maxWidth;

        public Builder(int id) {
            this.id = id;
        }

        /**
         * The tooltip shows below the anchor.
         */
        public Builder anchor(View view, Gravity gravity) {
            // Gravity is ignored here; the library places the tooltip by it.
            anchor = view;
            return this;
        }

        /**
         * A timeout of zero or less keeps the tooltip until a touch closes it.
         */
        public Builder closePolicy(ClosePolicy policy, long timeout) {
            closePolicy = policy;
            this.timeout = timeout;
            return this;
        }

        public Builder showDelay(long delay) {
            showDelay = delay;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        /**
         * In pixels.
         */
        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    private static final class PopupTooltip implements TooltipView {
        private final int id;
        private final View anchor;
        private final PopupWindow popup;
        private final long showDelay;
        private final long timeout;
        private final Runnable showRunnable = this::showNow;
        private final Runnable hideRunnable = this::hide;

        PopupTooltip(Context context, Builder builder) {
            id = builder.id;
            anchor = builder.anchor;
            showDelay = builder.showDelay;
            timeout = builder.timeout;

            TextView textView = new TextView(context, null, 0, builder.styleId);
            textView.setText(builder.text);
            if (builder.maxWidth > 0) {
                textView.setMaxWidth(builder.maxWidth);
            }
            // Without a background from the style the text would float over the screen.
            if (textView.getBackground() == null) {
                textView.setBackgroundColor(Color.argb(230, 48, 48, 48));
            }
            if (builder.closePolicy.closeOnInside) {
                textView.setOnClickListener(v -> remove(context, id));
            }

            popup = new PopupWindow(textView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Not focusable, so a touch outside also reaches the views below.
            popup.setFocusable(false);
            popup.setOutsideTouchable(builder.closePolicy.closeOnOutside);
            popup.setOnDismissListener(() -> {
                anchor.removeCallbacks(hideRunnable);
                if (tooltips.get(id) == this) {
                    tooltips.remove(id);
                }
            });
        }

        @Override
        public void show() {
            anchor.postDelayed(showRunnable, showDelay);
        }

        private void showNow() {
            // A recycled or removed anchor has no window to show the popup in.
            if (!anchor.isAttachedToWindow() || tooltips.get(id) != this) {
                return;
            }
            popup.showAsDropDown(anchor);
            if (timeout > 0) {
                anchor.postDelayed(hideRunnable, timeout);
            }
        }

        void hide() {
            anchor.removeCallbacks(showRunnable);
            anchor.removeCallbacks(hideRunnable);
            popup.dismiss();
        }
    }
}
