package ru.weldalix.chat.chatsdk.fragment;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.audioplayer.MediaSourceFactory;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.MediaSource;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.Player;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItemManager;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayOutOfListManager;
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecorder;
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecorderImpl;
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecordsStorage;
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecordsStorageImpl;
import ru.weldalix.chat.chatsdk.ui.FileInfo;
import ru.weldalix.chat.chatsdk.util.SingleLiveEvent;

/**
 * Holds audio-recording state that survives configuration changes: availability, timing, the
 * recorder, the player and the pending attached record.
 */
public class ChatConversationViewModel extends AndroidViewModel {
    /** Whether audio recording is available; stays null until it has been determined. */
    private final MutableLiveData<Boolean> recordAvailability = new MutableLiveData<>();

    /** Whether the current chat theme allows sending audio records. */
    private boolean recordAvailableByTheme;

    /** The minimum duration of voice input (in milliseconds), stored in the theme attributes. */
    private Integer minRecordTimeMillis;

    private PlayListItemManager playListItemManager;

    private VoiceRecordsStorage voiceRecordsStorage;
    private VoiceRecorder voiceRecorder;

    /** Instant when the current voice recording was started, in milliseconds, from system boot; 0 when not recording. */
    private long startRecordInstant = 0;
    /** Is invoked when a voice recording attempt failed, so the user can be shown an error message. */
    private final SingleLiveEvent<Void> voiceRecordingErrorEvent = new SingleLiveEvent<>();

    private MediaSourceFactory mediaSourceFactory;
    /** A voice recording that was recorded and is being attached to the next sent message. */
    private AttachedRecord attachedRecord;

    public ChatConversationViewModel(Application application) {
        super(application);
    }

    /**
     * Reads chat theme configurations involved in the audio recording process.
     */
    void readConfig(Context context) {
        recordAvailableByTheme = isRecordAvailableByTheme(context);
        readConfigMinRecordTime(context);
    }

    /**
     * Read only once per view model; later calls keep the first value even if the theme changes.
     */
    private void readConfigMinRecordTime(Context context) {
        // Put the number of milliseconds that record has to last to be sent to theme attributes.
        // By default, there is no such restriction.
        if (minRecordTimeMillis == null) {
            TypedValue outValue = new TypedValue();
            if (context.getTheme().resolveAttribute(R.attr.nchat_record_min_time_millis, outValue, true)) {
                // Raw attribute data is used as a millisecond count, for example 1000 requires a
                // record of at least one second.
                minRecordTimeMillis = outValue.data;
            } else {
                minRecordTimeMillis = 0;
            }
        }
    }

    /**
     * Checks theme configuration, whether audio recording is available.
     * Returns false when the attribute is not set.
     */
    private boolean isRecordAvailableByTheme(Context context) {
        TypedValue outValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        if (theme.resolveAttribute(R.attr.nchat_record_available, outValue, true)) {
            // A boolean attribute resolves to nonzero data for true.
            return outValue.data != 0;
        } else {
            return false;
        }
    }

    PlayListItemManager getPlayListItemManager() {
        if (playListItemManager == null) {
            playListItemManager = new PlayListItemManager(new Player());
        }

        return playListItemManager;
    }

    VoiceRecorder requireVoiceRecorder() {
        if (voiceRecorder == null) {
            voiceRecorder = createVoiceRecorder();
        }

        return voiceRecorder;
    }

    VoiceRecorder getVoiceRecorder() {
        return voiceRecorder;
    }

    SingleLiveEvent<Void> getVoiceRecordingErrorEvent() {
        return voiceRecordingErrorEvent;
    }

    VoiceRecordsStorage getVoiceRecordsStorage() {
        if (voiceRecordsStorage == null) {
            voiceRecordsStorage = new VoiceRecordsStorageImpl();
        }

        return voiceRecordsStorage;
    }

    /**
     * Determine whether audio record permission has to be requested.
     *
     * @return true, when the microphone permission is missing and has to be requested; false otherwise, in which case
     * the availability is posted to {@link #recordAvailability()}.
     */
    boolean checkRecordAvailable() {
        // Availability is decided only once; after it is set, this returns false without checking
        // the permission again.
        if (recordAvailability.getValue() == null) {
            if (recordAvailableByTheme) {
                // The recording theme flag must be set first; readConfig has to run before this,
                // or the flag stays false and availability becomes false.
                return checkMicrophonePermission();
            } else {
                recordAvailability.setValue(false);
            }
        }

        return false;
    }

    void onStartRecording() {
        startRecordInstant = now();
    }

    /** Returns the duration of the stopped recording, or 0 if no recording was started, and resets the start instant. */
    int onStopRecording() {
        // A start instant of 0 marks that no recording is in progress, so a stop without a start
        // yields 0.
        if (startRecordInstant == 0) {
            return 0;
        } else {
            int result = getRecordingDurationMillis();
            startRecordInstant = 0;
            return result;
        }
    }

    /** Gets the duration of a recording started earlier. */
    int getRecordingDurationMillis() {
        // Uses elapsed real time, so wall-clock changes do not affect the duration; the cast to
        // int holds up to about 24 days.
        return (int) (now() - startRecordInstant);
    }

    AttachedRecord createAttachedRecord(FileInfo file, int duration) {
        MediaSource mediaSource = getMediaSourceFactory().create(file.uri);
        // Uses the field directly, so it is null unless getPlayListItemManager was called earlier.
        PlayOutOfListManager playOutOfListManager = new PlayOutOfListManager(mediaSource, playListItemManager, duration);
        return new AttachedRecord(file, duration, playOutOfListManager);
    }

    private MediaSourceFactory getMediaSourceFactory() {
        if (mediaSourceFactory == null) {
            mediaSourceFactory = new MediaSourceFactory(getApplication());
        }

        return mediaSourceFactory;
    }

    void setAttachedRecord(AttachedRecord attachedRecord) {
        this.attachedRecord = attachedRecord;
    }

    AttachedRecord getAttachedRecord() {
        return attachedRecord;
    }

    /**
     * Deletes the audio file of the record currently attached to the message, if there was one.
     */
    void deleteAttachedRecord() {
        // Only the file is deleted; the record reference is cleared so a second call does nothing.
        if (attachedRecord != null) {
            delete(attachedRecord);
            attachedRecord = null;
        }
    }

    /**
     * Deletes an audio file of the recording.
     *
     * @param record record to be deleted
     */
    private void delete(AttachedRecord record) {
        //noinspection ResultOfMethodCallIgnored
        new File(record.file.uri.getPath()).delete();
    }

    /** Checks if the app has audio recording permission. If it has, posts true to the appropriate liveData.
     * @return true if the permission is missing and has to be requested, false otherwise */
    private boolean checkMicrophonePermission() {
        boolean recordingPermissionGranted = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (recordingPermissionGranted) {
            recordAvailability.setValue(true);
            return false;
        } else {
            return true;
        }
    }

    LiveData<Boolean> recordAvailability() {
        return recordAvailability;
    }

    /** @return min record time to record, in milliseconds */
    int getMinRecordTimeMillis() {
        return minRecordTimeMillis == null ? 0 : minRecordTimeMillis;
    }

    /**
     * Overwrites any earlier availability, including a value set by checkRecordAvailable.
     */
    void onRecordAudioPermissionResult(boolean granted) {
        recordAvailability.setValue(granted);
    }

    @Override
    protected void onCleared() {
        // Releases the player and cancels any recording in progress so that neither outlives the
        // screen.
        if (playListItemManager != null) {
            playListItemManager.clear();
            playListItemManager = null;
        }

        if (voiceRecorder != null) {
            voiceRecorder.cancel();
        }

        super.onCleared();
    }

    private VoiceRecorder createVoiceRecorder() {
        VoiceRecorder voiceRecorder = new VoiceRecorderImpl(getApplication(), getVoiceRecordsStorage());
        // Any recorder error only fires the one-shot event; the error itself is dropped.
        voiceRecorder.setListener(e -> voiceRecordingErrorEvent.setValue(null));
        return voiceRecorder;
    }

    /** @return current time instant, in terms of elapsed real time, in milliseconds since boot */
    private static long now() {
        return SystemClock.elapsedRealtime();
    }
}
