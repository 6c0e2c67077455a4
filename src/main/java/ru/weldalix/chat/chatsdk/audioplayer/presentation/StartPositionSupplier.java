package ru.weldalix.chat.chatsdk.audioplayer.presentation;

/**
 * Gives the position to start playing from once the media duration is known.
 */
public interface StartPositionSupplier {
    /**
     * @param mediaDurationMillis duration of the prepared media
     * @return start position in milliseconds
     */
    int getStartPosition(int mediaDurationMillis);
}
