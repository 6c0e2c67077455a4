/*
 * Flattens an activity's view tree into the strings a user could read, so tests can assert on
 * screen contents. collect walks the decor view depth first and skips any view that is not
 * VISIBLE, together with its whole subtree. It takes a TextView's text, or its hint when the text
 * is empty, and text joins the results with newlines.
 */
package ru.weldalix.chat.chatsdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** What a person sees on a screen: the shown views' texts, in drawing order. */
public class Screen {

    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    public static String text(Activity activity) {
        return String.join("\n", texts(activity));
    }

    private static void collect(View view, List<String> texts) {
        // Returning here prunes INVISIBLE and GONE subtrees, so text inside a hidden container is
        // never collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field contributes its hint: an input with no text and the hint "Email" adds
            // "Email".
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
