package ru.weldalix.chat.chatsdk.audiorecord;

import android.content.Context;

import java.io.File;

/**
 * Where voice records are kept: new recordings and downloaded ones.
 */
public interface VoiceRecordsStorage
{
    /**
     * The directory whose recordings startBackgroundClear deletes.
     */
    File getNewRecordsDir(Context context);

    /**
     * @return a name without extension for a new recording file
     */
    String getNewRecordsFileName();

    /**
     * Kept apart from the new records directory, so the background clear leaves downloads alone.
     */
    File getRecordsDownloadDir(Context context);

    /**
     * Deletes the new recordings in the background.
     */
    void startBackgroundClear(Context context);
}
