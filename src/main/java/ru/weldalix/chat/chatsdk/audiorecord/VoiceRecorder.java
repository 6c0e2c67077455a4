package ru.weldalix.chat.chatsdk.audiorecord;

import ru.weldalix.chat.chatsdk.ui.FileInfo;

/**
 * Records a voice message into a file.
 */
public interface VoiceRecorder
{
    void setListener(Listener listener);

    /**
     * Starts a new recording; does nothing if one is already running.
     */
    void start() throws Exception;

    /**
     * True from a successful start() until cancel() or finish().
     */
    boolean isRecording();

    /**
     * Stops the recording and deletes its file.
     */
    void cancel();

    /**
     * Stops the recording.
     *
     * @return the recorded file, or {@code null} when nothing was recording
     */
    FileInfo finish();

    interface Listener
    {
        /**
         * The failure comes as a text description, not an exception.
         */
        void onErrorWhileRecording(String description);
    }
}
