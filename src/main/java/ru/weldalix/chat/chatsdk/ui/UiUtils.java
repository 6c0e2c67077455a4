package ru.weldalix.chat.chatsdk.ui;

import java.util.Locale;

public final class UiUtils {

  private UiUtils() {
  }

  /**
   * Formats a duration in milliseconds as "m:ss", or "h:mm:ss" from one hour up; for example 6000
   * gives "0:06". Partial seconds are dropped.
   */
  public static String getElapsedTime(long millis) {
    // Integer division drops partial seconds: 3723999 ms gives 3723 s, so "1:02:03".
    long totalSeconds = millis / 1000;
    long hours = totalSeconds / 3600;
    long minutes = (totalSeconds % 3600) / 60;
    long seconds = totalSeconds % 60;
    if (hours > 0) {
      // Locale.US keeps the digits ASCII whatever the device locale is.
      return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
    }
    return String.format(Locale.US, "%d:%02d", minutes, seconds);
  }
}
