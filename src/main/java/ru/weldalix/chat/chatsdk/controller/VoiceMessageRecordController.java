/*
 * Gives a short vibration when voice recording starts. The length is read once from a theme
 * attribute at construction. A missing attribute gives zero, which disables the pulse, as does a
 * missing vibrator service. The deprecated pre-API-26 vibrate call is why deprecation warnings are
 * suppressed.
 */
package ru.weldalix.chat.chatsdk.controller;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.TypedValue;

import ru.weldalix.chat.chatsdk.R;

@SuppressWarnings("deprecation")
public final class VoiceMessageRecordController {
    private final Vibrator vibrator;
    /**
     * Duration in milliseconds, as both vibrate calls take it; zero when the theme does not define
     * the attribute.
     */
    private final long startRecordVibrationDuration;

    public VoiceMessageRecordController(Activity activity) {
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        startRecordVibrationDuration = getStartRecordVibrationDuration(activity);
    }

    public void onRecordStarted() {
        vibrate(startRecordVibrationDuration);
    }

    private void vibrate(long duration) {
        if (vibrator == null) {
            return;
        }

        // Zero or a negative duration disables vibration.
        if (duration <= 0) {
            return;
        }

        // From API 26 a one-shot effect with the default amplitude is used; older devices take a
        // plain duration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(startRecordVibrationDuration, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(startRecordVibrationDuration);
        }
    }

    private static long getStartRecordVibrationDuration(Activity activity) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        // Resolves references and returns the raw data of the resolved value, or 0 when the
        // attribute is not found.
        return theme.resolveAttribute(R.attr.nchat_record_start_vibration_duration, typedValue, true)
                ? typedValue.data
                : 0;
    }
}
