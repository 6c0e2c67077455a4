package ru.weldalix.chat.chatsdk.audiorecord;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerView;

/**
 * Recording gestures from the input view.
 */
public interface VoiceRecordListener
{
    /**
     * The shown timer is started through session.startRecordingTimer().
     */
    void onStartRecording(@NonNull VoiceRecordSession session);

    void onShowRecordCancelMessage();

    /**
     * @return {@code true} if the record was sent, {@code false} if it is to be cancelled
     */
    boolean onEndRecording();

    /**
     * @return the record to attach, or {@code null} if it is to be cancelled
     */
    @Nullable
    Object onEndPinnedRecording();

    void onCancelRecording();

    /**
     * @param attachedRecord the record returned by {@link #onEndPinnedRecording()}
     */
    void onAttachRecord(@NonNull Object attachedRecord, @NonNull PlayerView playerView);

    /**
     * Sends the record given to onAttachRecord.
     */
    void onSendAttachedRecord();

    /**
     * Deletes the record given to onAttachRecord.
     */
    void onDeleteAttachedRecord();
}
