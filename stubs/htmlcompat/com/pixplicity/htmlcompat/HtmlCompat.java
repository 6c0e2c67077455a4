// Stand-in for Pixplicity's HtmlCompat (not served here): hands HTML on to androidx's HtmlCompat,
// which parses it the same way on every Android version.
package com.pixplicity.htmlcompat;

import android.content.Context;
import android.text.Spanned;

import androidx.annotation.NonNull;

public final class HtmlCompat {
    public static final int FROM_HTML_MODE_COMPACT = androidx.core.text.HtmlCompat.FROM_HTML_MODE_COMPACT;

    private HtmlCompat() {
    }

    /**
     * The context is not needed by androidx's parser.
     */
    @NonNull
    public static Spanned fromHtml(@NonNull Context context, @NonNull String source, int flags) {
        return androidx.core.text.HtmlCompat.fromHtml(source, flags);
    }
}
