package ru.weldalix.chat.chatsdk.fragment;

import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayOutOfListManager;
import ru.weldalix.chat.chatsdk.ui.FileInfo;

/**
 * A finished voice recording waiting in the input panel to be sent or deleted, with the player
 * that plays it outside the conversation list.
 */
class AttachedRecord {
    /** The recorded file; its uri is deleted with the record. */
    final FileInfo file;
    /**
     * Length of the recording in milliseconds.
     */
    final int durationMillis;
    final PlayOutOfListManager playManager;

    /**
     * All fields are final; a new recording makes a new AttachedRecord.
     */
    AttachedRecord(FileInfo file, int durationMillis, PlayOutOfListManager playManager) {
        this.file = file;
        this.durationMillis = durationMillis;
        this.playManager = playManager;
    }
}
