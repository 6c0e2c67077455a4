package ru.weldalix.chat.chatsdk.audioplayer.presentation;

import android.media.MediaPlayer;

/**
 * Audio to be played by {@link Player}; every play session gets a new {@link MediaPlayer} from it.
 */
public interface MediaSource {
    /**
     * @return a new player for the session that starts now
     */
    MediaPlayer onStartNewSession();

    /**
     * Sets this source's data on the player given by {@link #onStartNewSession()}.
     */
    void setDataSource(MediaPlayer mediaPlayer) throws StartPlayException;
}
