package ru.weldalix.chat.chatsdk.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short message from a string resource.
 */
public class Toaster {
    public static void toast(Context context, int resId, int duration) {
        // resId must be a string resource; duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
        Toast.makeText(context, resId, duration).show();
    }
}
