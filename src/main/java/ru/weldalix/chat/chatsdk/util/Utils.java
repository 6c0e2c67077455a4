package ru.weldalix.chat.chatsdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import ru.weldalix.chat.chatsdk.R;

/**
 * Small helpers shared by the chat: theme attributes, permissions, network state, ids and lists.
 */
public class Utils {

    /**
     * Tells whether a source item and a target item are the same event.
     */
    public interface MergePredicate<T> {
        boolean test(T sourceItem, T targetItem);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which counts as offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String guid() {
        // Random UUID text, 36 characters with hyphens, unique for practical purposes.
        return UUID.randomUUID().toString();
    }

    /**
     * Voice records are shown in the conversation only where the theme makes recording available.
     */
    public static boolean allowShowRecordMessage(Context context) {
        return getBooleanFromTheme(context, R.attr.nchat_record_available);
    }

    /**
     * Merges source into target: a source item that matches a target item replaces it in place,
     * any other source item is appended. The predicate gets the source item first.
     *
     * @return the target indexes whose items were replaced
     */
    public static <T> Set<Integer> mergeLists(List<T> target, List<T> source, MergePredicate<T> predicate) {
        Set<Integer> replacedIndexes = new HashSet<>();
        for (T sourceItem : source) {
            int index = -1;
            // Searched from the end, so among several matches the last target item is replaced.
            for (int i = target.size() - 1; i >= 0; i--) {
                if (predicate.test(sourceItem, target.get(i))) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                target.set(index, sourceItem);
                replacedIndexes.add(index);
            } else {
                // Appended items are searched too by later source items, so a matching later item
                // replaces it instead of being added again.
                target.add(sourceItem);
            }
        }
        // Appended positions are listed only when a later source item replaced them.
        return replacedIndexes;
    }

    /**
     * False when the attribute is not set in the context's theme.
     */
    public static boolean getBooleanFromTheme(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        // A resolved attribute counts as true when its data is non-zero.
        return context.getTheme().resolveAttribute(attr, typedValue, true) && typedValue.data != 0;
    }

    /**
     * Null when the attribute is not set in the context's theme.
     */
    public static CharSequence getStringFromTheme(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, typedValue, true)) {
            return null;
        }
        // May still be null for value types that have no text form.
        return typedValue.coerceToString();
    }

    /**
     * 0 when the attribute is not set in the context's theme.
     */
    public static int getIntegerFromTheme(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, typedValue, true)) {
            return 0;
        }
        // Raw data: a color's ARGB value, or a packed dimension rather than pixels.
        return typedValue.data;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // Falls back to the decor view so a window token exists even when nothing has focus.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The authority of the app's FileProvider declared in the manifest.
     */
    public static String getFileProviderAuthority(Context context) {
        // Must equal the authorities value of the provider declared in the manifest.
        return context.getPackageName() + ".fileprovider";
    }

    /**
     * Size in bytes with a binary unit and one decimal, e.g. 1536 gives "1.5 KB" (the decimal
     * separator follows the resources' locale).
     */
    public static String humanReadableByteCount(long bytes, Resources resources) {
        // Below 1024, zero and negatives included, plain bytes with no decimal.
        if (bytes < 1024) {
            return bytes + " B";
        }
        // Log base 1024: 1536 gives 1 (K), 5000000 gives 2 (M), shown as "4.8 MB".
        int exponent = (int) (Math.log(bytes) / Math.log(1024));
        Locale locale = resources.getConfiguration().locale;
        // A long stays under 1024^7, so exponent is at most 6 and charAt stays inside "KMGTPE".
        return String.format(locale, "%.1f %sB", bytes / Math.pow(1024, exponent), "KMGTPE".charAt(exponent - 1));
    }
}
