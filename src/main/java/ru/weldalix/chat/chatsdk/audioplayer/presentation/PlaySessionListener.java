package ru.weldalix.chat.chatsdk.audioplayer.presentation;

/**
 * Listens to the events of the sessions run by {@link Player}.
 */
public interface PlaySessionListener {
    /**
     * @param durationMillis duration of the media being played
     */
    void onStart(int durationMillis);

    void onCompleted();

    /**
     * Receives the failure of a session run by Player.
     */
    void onError(Exception exception);
}
