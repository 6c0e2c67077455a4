/*
 * Turns an HTML string into a Spannable. Its links come from both the markup's anchors and the
 * plain-text patterns that Linkify finds, and null input returns null.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import com.pixplicity.htmlcompat.HtmlCompat;

public class HtmlHelper {

    public static Spannable linkifyHtml(Context context, String html, int linkifyMask) {
        if (html == null) return null;
        // HTML collapses raw newlines, so each one becomes a break tag and the text keeps its line
        // structure.
        html = html.replaceAll("\n", "<br>");
        Spanned textSpan = HtmlCompat.fromHtml(context, html, HtmlCompat.FROM_HTML_MODE_COMPACT);
        // Anchor spans are saved before Linkify runs, because Linkify.addLinks removes existing
        // URLSpans; the loop below puts them back at their old ranges.
        URLSpan[] currentSpans = textSpan.getSpans(0, textSpan.length(), URLSpan.class);
        SpannableString buffer = new SpannableString(textSpan);
        Linkify.addLinks(buffer, linkifyMask);
        for (URLSpan span : currentSpans) {
            int end = textSpan.getSpanEnd(span);
            int start = textSpan.getSpanStart(span);
            buffer.setSpan(span, start, end, 0);
        }
        return buffer;
    }

}
