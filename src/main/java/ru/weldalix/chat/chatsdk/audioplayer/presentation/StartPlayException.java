package ru.weldalix.chat.chatsdk.audioplayer.presentation;

/**
 * Thrown when a play session can't be started, e.g. the media data can't be set on the player.
 */
public class StartPlayException extends Exception {
    /**
     * The cause is the failure itself, e.g. the IOException from MediaPlayer.setDataSource.
     */
    public StartPlayException(Throwable cause) {
        super(cause);
    }
}
