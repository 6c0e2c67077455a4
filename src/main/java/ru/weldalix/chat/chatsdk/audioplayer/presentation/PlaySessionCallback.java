package ru.weldalix.chat.chatsdk.audioplayer.presentation;

import androidx.annotation.Nullable;

/**
 * Proxy for {@link android.media.MediaPlayer}
 */
abstract class PlaySessionCallback {
    /**
     * At most one listener; setting a new one replaces the old and null clears it.
     */
    @Nullable
    private Runnable onCompleteListener;

    /**
     * @return Duration of current playing audio media in milliseconds
     */
    abstract int getDurationMillis();

    /**
     * Try play from position
     *
     * @return true if play started, false otherwise
     */
    abstract boolean startPlayFrom(int position);

    /**
     * Pause current playing
     */
    abstract void pause();

    @Nullable
    final Runnable getOnCompleteListener() {
        return onCompleteListener;
    }

    final void setOnCompleteListener(@Nullable Runnable onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }
}
