package ru.weldalix.chat.chatsdk.audiorecord;

/**
 * A recording shown by the input view.
 */
public interface VoiceRecordSession
{
    /**
     * Starts showing the elapsed recording time.
     */
    void startRecordingTimer();
}
