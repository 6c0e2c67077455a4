/*
 * Resolves one chat voice record into a playable media source for a playlist item, downloading it
 * only when no usable local copy exists. When play is requested, onPlayFired checks whether
 * content is already cached. If not, startLoadIfRequired looks for a local file first; failing
 * that, it downloads the chat file on an IO thread into a temp file, which is then renamed into
 * the records download directory. Outcomes go through onSuccessfullyLoaded or onError into the
 * shared fields loading, recordContent and error. setCallback replays that state to a callback
 * attached later.
 */
package ru.weldalix.chat.chatsdk.ui.presentation.audioplayer.list;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ru.weldalix.chat.chatsdk.audioplayer.MediaSourceFactory;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItemRecordLoader;
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecordsStorage;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile;
import ru.weldalix.chat.chatsdk.controller.file.DownloadSink;
import ru.weldalix.chat.chatsdk.controller.file.FileController;
import ru.weldalix.chat.chatsdk.model.event.ChatRecord;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class PlayListItemRecordLoaderImpl implements PlayListItemRecordLoader {

    private static final String TEMP_FILE_EXTENSION = "tmp";
    private static final String FILE_URI_SCHEME = "file";

    /**
     * Load state: loading is true only while a download runs, and after a finished attempt at most
     * one of recordContent and error is non-null, because each outcome handler clears the other
     * field.
     */
    private boolean loading = false;
    @Nullable
    private Uri recordContent;
    @Nullable
    private Exception error;
    @Nullable
    private Callback callback;

    @NonNull
    private final MediaSourceFactory mediaSourceFactory;
    @NonNull
    private final FileController fileController;
    @NonNull
    private final VoiceRecordsStorage voiceRecordsStorage;
    @NonNull
    private final ChatRecord chatRecord;
    @NonNull
    private final Context applicationContext;

    public PlayListItemRecordLoaderImpl(@NonNull Context applicationContext,
                                        @NonNull VoiceRecordsStorage voiceRecordsStorage,
                                        @NonNull FileController fileController,
                                        @NonNull MediaSourceFactory mediaSourceFactory,
                                        @NonNull ChatRecord chatRecord) {
        this.applicationContext = applicationContext;
        this.fileController = fileController;
        this.voiceRecordsStorage = voiceRecordsStorage;
        this.mediaSourceFactory = mediaSourceFactory;
        this.chatRecord = chatRecord;
    }

    @Override
    public int getDurationMillis() {
        return chatRecord.getDurationMillis();
    }

    @Override
    public void onViewFirstTimeBound() {
        // no-op
    }

    @Override
    public boolean onPlayFired() {
        // A running download absorbs repeated play presses. The method returns true whenever this
        // loader takes over the request (running, started, resolved locally or failed) and false
        // only when cached content can be played as is.
        if (loading) {
            return true;
        }
        boolean load = recordContent == null || isFile(recordContent) && !asFile(recordContent).exists();
        if (load) {
            return startLoadIfRequired();
        }
        return false;
    }

    @Override
    public void setCallback(@Nullable Callback callback) {
        // Replays the current state to a newly attached callback in priority order: content, then
        // error, then a start notification if loading. An idle loader reports nothing.
        this.callback = callback;
        if (callback != null) {
            if (recordContent != null) {
                callback.onSuccess(mediaSourceFactory.create(recordContent));
            } else if (error != null) {
                callback.onError(error);
            } else if (loading) {
                callback.onStartLoad();
            }
        }
    }

    private boolean startLoadIfRequired() {
        // A local copy is used synchronously, without a network round trip, and the callback gets
        // onSuccess before this returns.
        File existingFile = checkRecordFileExistsLocally();
        if (existingFile != null) {
            onSuccessfullyLoaded(existingFile);
            return true;
        }
        ChatFile sourceFile = chatRecord.getSourceFile();
        if (sourceFile != null) {
            return startLoadIfRequired(sourceFile);
        }
        // With neither a local file nor a chat file there is nothing to load, so the state becomes
        // an error, and true is still returned.
        onError(new IllegalStateException("Can't load - chat file absent"));
        return true;
    }

    @Nullable
    private File checkRecordFileExistsLocally() {
        // Lookup order: the record's own file URI, then the download directory, then the
        // new-records directory, each under the chat file's name.
        Uri sourceUri = chatRecord.getSourceUri();
        if (sourceUri != null && isFile(sourceUri)) {
            File file = asFile(sourceUri);
            if (file.exists()) {
                return file;
            }
        }
        ChatFile sourceFile = chatRecord.getSourceFile();
        if (sourceFile != null) {
            String fileName = sourceFile.getFilename();
            if (fileName == null) {
                return null;
            }
            File file = new File(getRecordsDownloadDir(), fileName);
            // isInDir rejects names that resolve outside the directory, e.g. "../other.ogg",
            // before the file is trusted to exist there.
            if (isInDir(getRecordsDownloadDir(), file) && file.exists()) {
                return file;
            }
            // The second directory is probed only when it differs from the download directory, so
            // the same path is not checked twice.
            if (!getNewRecordsDir().equals(getRecordsDownloadDir())) {
                file = new File(getNewRecordsDir(), fileName);
                if (isInDir(getNewRecordsDir(), file) && file.exists()) {
                    return file;
                }
            }
        }
        return null;
    }

    private static boolean isFile(@NonNull Uri uri) {
        return FILE_URI_SCHEME.equals(uri.getScheme());
    }

    @NonNull
    private static File asFile(@NonNull Uri uri) {
        return new File(uri.getPath());
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The appended separator keeps dir /a/rec
     * from matching /a/records/x. If either path cannot be resolved, the file is treated as
     * outside.
     */
    private static boolean isInDir(@NonNull File dir, @NonNull File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean startLoadIfRequired(@NonNull ChatFile chatFile) {
        String url = chatFile.getURL(fileController.getConfig(), chatRecord.getConversationId());
        String fileName = chatRecord.getSourceFile().getFilename();
        if (fileName == null) {
            onError(new Exception("Record file name absent"));
            return true;
        }
        // State is reset before subscribing, so a callback attached mid-download through
        // setCallback receives onStartLoad.
        loading = true;
        error = null;
        recordContent = null;

        if (callback != null) {
            callback.onStartLoad();
        }
        // The download runs on the IO scheduler and its outcome is delivered on the main thread,
        // where the state fields are updated. A java.lang.Error is rethrown instead of being
        // stored as a load error.
        startLoad(url, fileName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        file -> onSuccessfullyLoaded(file),
                        ex -> {
                            if (ex instanceof Error) {
                                throw (Error) ex;
                            }
                            onError((Exception) ex);
                        }
                );
        return true;
    }

    private Observable<File> startLoad(final String url, final String fileName) {
        return Observable.fromCallable(() -> {
            // The target name is validated again here because this check runs on the IO thread
            // independently of the earlier lookup.
            File file = new File(getRecordsDownloadDir(), fileName);
            if (!isInDir(getRecordsDownloadDir(), file)) {
                throw new Exception("Invalid record file name");
            }
            // Data is written under a temp name, e.g. "voice.ogg" becomes "voice.tmp", so a
            // partial download never appears under the final name that the local lookup searches
            // for.
            String tempFileName = replaceExtension(fileName, TEMP_FILE_EXTENSION);
            RecordDownloadSink downloadSink = new RecordDownloadSink(getRecordsDownloadDir(), tempFileName);
            try {
                fileController.download(url, downloadSink);
            } catch (Throwable e) {
                // On any download failure the partial temp file is removed before rethrowing.
                // resultFile stays null if the sink was never opened.
                if (downloadSink.resultFile != null) {
                    //noinspection ResultOfMethodCallIgnored
                    downloadSink.resultFile.delete();
                }
                throw e;
            }
            File resultFile = downloadSink.resultFile;
            // The rename moves the completed temp file to its final name; if it fails, the load
            // fails with an exception.
            if (!resultFile.renameTo(file)) {
                throw new Exception("Failed to rename temp file");
            }
            return file;
        });
    }

    private void onSuccessfullyLoaded(@NonNull File file) {
        loading = false;
        error = null;
        // The file URI is cached so later play requests can check that the file still exists.
        Uri uri = recordContent = Uri.fromFile(file);
        if (callback != null) {
            callback.onSuccess(mediaSourceFactory.create(uri));
        }
    }

    private void onError(@NonNull Exception e) {
        loading = false;
        error = e;
        recordContent = null;
        if (callback != null) {
            callback.onError(e);
        }
    }

    private File getRecordsDownloadDir() {
        return voiceRecordsStorage.getRecordsDownloadDir(applicationContext);
    }

    private File getNewRecordsDir() {
        return voiceRecordsStorage.getNewRecordsDir(applicationContext);
    }

    /**
     * Replaces only the text after the last dot: "a.b.ogg" becomes "a.b.tmp". A name without a dot
     * gets one appended, so "voice" becomes "voice.tmp".
     */
    private static String replaceExtension(String filename, String newExtension) {
        int index = filename.lastIndexOf('.');
        if (index == -1) {
            return filename + "." + newExtension;
        }
        return filename.substring(0, index + 1) + newExtension;
    }

    /**
     * Download target handed to FileController: open creates the directory if needed, validates
     * the name, deletes any stale file and records resultFile, so the enclosing loader can rename
     * or delete it afterwards.
     */
    private static final class RecordDownloadSink implements DownloadSink {

        private final File recordsDownloadDir;
        private final String fileName;
        /**
         * Set by open and null until the controller opens the sink.
         */
        File resultFile;

        public RecordDownloadSink(File recordsDownloadDir, String fileName) {
            this.recordsDownloadDir = recordsDownloadDir;
            this.fileName = fileName;
        }

        @Override
        public OutputStream open() throws Exception {
            resultFile = createFile();
            return new BufferedOutputStream(new FileOutputStream(resultFile));
        }

        private File createFile() throws Exception {
            File dir = getRecordsDownloadDir();
            if (!dir.exists() && !dir.mkdirs()) {
                throw new Exception("Failed to create records download directory");
            }
            File file = new File(dir, fileName);
            if (!isInDir(dir, file)) {
                throw new Exception("Invalid record file name");
            }
            // A leftover temp file from an earlier attempt is deleted so the new stream starts
            // from an empty file.
            if (file.exists() && !file.delete()) {
                throw new Exception("Failed to create record download file");
            }
            return file;
        }

        private File getRecordsDownloadDir() throws Exception {
            if (!recordsDownloadDir.exists() && !recordsDownloadDir.mkdirs()) {
                throw new Exception("Failed to create records directory");
            }
            return recordsDownloadDir;
        }
    }
}
