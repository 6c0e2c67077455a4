/*
 * Holds the application context and three collaborators given once at construction, and hands them
 * with one chat record to a new PlayListItemRecordLoaderImpl on each createLoader call. The fields
 * are final and set only in the constructor, so every loader from one factory works against the
 * same storage, file controller and media source factory. The factory caches nothing and keeps no
 * other state, so it can be asked for loaders any number of times.
 */
package ru.weldalix.chat.chatsdk.ui.presentation.audioplayer.list;

import android.content.Context;

import androidx.annotation.NonNull;

import ru.weldalix.chat.chatsdk.audioplayer.MediaSourceFactory;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItemRecordLoader;
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecordsStorage;
import ru.weldalix.chat.chatsdk.controller.file.FileController;
import ru.weldalix.chat.chatsdk.model.event.ChatRecord;

/**
 * Makes one {@link PlayListItemRecordLoaderImpl} per chat record, all sharing the same storage,
 * file controller and media source factory.
 */
public final class PlayListItemRecordLoaderFactory {

    @NonNull
    private final Context applicationContext;
    @NonNull
    private final VoiceRecordsStorage voiceRecordsStorage;
    @NonNull
    private final FileController fileController;
    @NonNull
    private final MediaSourceFactory mediaSourceFactory;

    public PlayListItemRecordLoaderFactory(@NonNull Context applicationContext,
                                           @NonNull VoiceRecordsStorage voiceRecordsStorage,
                                           @NonNull FileController fileController,
                                           @NonNull MediaSourceFactory mediaSourceFactory) {
        this.applicationContext = applicationContext;
        this.voiceRecordsStorage = voiceRecordsStorage;
        this.fileController = fileController;
        this.mediaSourceFactory = mediaSourceFactory;
    }

    /**
     * Each call builds a new loader, so two calls for the same record give two separate loaders.
     */
    public PlayListItemRecordLoader createLoader(@NonNull ChatRecord chatRecord) {
        return new PlayListItemRecordLoaderImpl(applicationContext, voiceRecordsStorage, fileController,
                mediaSourceFactory, chatRecord);
    }
}
