/*
 * Records microphone audio with Android's MediaRecorder as AAC in an MPEG-4 container, writing to
 * a generated file in the storage's new-records directory. start configures and starts the single
 * reused recorder, cancel stops it and deletes the file, and finish stops it and returns the
 * file's details. Every path ends with reset so the recorder can be configured again, and
 * isRecording guards against starting twice or stopping when idle. A recorder error cancels the
 * recording and sends a description to the listener.
 */
package ru.weldalix.chat.chatsdk.audiorecord;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;

import java.io.File;
import java.util.Locale;

import ru.weldalix.chat.chatsdk.ui.FileInfo;

public final class VoiceRecorderImpl
        implements VoiceRecorder
{
    private static final String RECORD_FILE_EXT = ".aac";

    private static final String RECORD_MIME_TYPE = "audio/aac";

    private final Context applicationContext;

    private final VoiceRecordsStorage voiceRecordsStorage;

    /**
     * One instance is reused for every recording; reset after each session returns it to its
     * initial state so the setters in start can run again.
     */
    private final MediaRecorder mediaRecorder = new MediaRecorder();

    private boolean isRecording = false;

    private File recordFile;

    private Listener listener;


    public VoiceRecorderImpl(Context applicationContext, VoiceRecordsStorage voiceRecordsStorage)
    {
        this.applicationContext = applicationContext;
        this.voiceRecordsStorage = voiceRecordsStorage;

        mediaRecorder.setOnErrorListener((mr, what, extra) ->
        {
            // Cancels first, so the file is gone and the state is idle before the listener hears
            // of the error.
            cancel();

            if (null != listener)
            {
                String errorDescription = String.format(Locale.US,
                                                        "Error occurred while playing: what=%d, extra=%d",
                                                        what,
                                                        extra);

                listener.onErrorWhileRecording(errorDescription);
            }
        });
    }


    @Override
    public void setListener(Listener listener)
    {
        this.listener = listener;
    }


    @Override
    public void start() throws Exception
    {
        // A second start while recording is ignored rather than restarting.
        if (isRecording)
        {
            return;
        }

        // A failure here throws before the try block, so no recorder state has changed yet.
        recordFile = prepareFileForNewRecord();

        // Stays true unless start succeeds, so any exception from setup removes the file, resets
        // the recorder for the next start and leaves isRecording false.
        boolean needToRemoveFile = true;
        try
        {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            mediaRecorder.setOutputFile(recordFile.getAbsolutePath());

            mediaRecorder.prepare();
            mediaRecorder.start();

            needToRemoveFile = false;

        }
        finally
        {
            if (needToRemoveFile)
            {
                mediaRecorder.reset();
                recordFile.delete();
                recordFile = null;
            }
        }

        isRecording = true;
    }


    @Override
    public boolean isRecording()
    {
        return isRecording;
    }


    @Override
    public void cancel()
    {
        if (!isRecording)
        {
            return;
        }
        isRecording = false;

        try
        {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example when stopping right after start. cancel discards the file anyway, so the
            // exception is ignored.
            mediaRecorder.stop();
        }
        catch (RuntimeException ignored)
        {
        }
        mediaRecorder.reset();

        recordFile.delete();
        recordFile = null;
    }


    @Override
    public FileInfo finish()
    {
        if (!isRecording)
        {
            return null;
        }
        isRecording = false;

        File recordFile = this.recordFile;
        this.recordFile = null;

        // Unlike cancel, a failed stop is rethrown, after reset and after deleting the file, so a
        // caller never receives details of an unusable file. The state is already idle at that
        // point.
        RuntimeException stopException = null;
        try
        {
            mediaRecorder.stop();
        }
        catch (RuntimeException re)
        {
            stopException = re;
        }
        mediaRecorder.reset();

        if (null != stopException)
        {
            recordFile.delete();
            throw stopException;
        }

        return new FileInfo(Uri.fromFile(recordFile), recordFile.getName(), recordFile.length(), RECORD_MIME_TYPE);
    }


    private File prepareFileForNewRecord() throws Exception
    {
        return getFileForNewRecord(getRecordsDir());
    }


    private File getRecordsDir() throws Exception
    {
        File dir = voiceRecordsStorage.getNewRecordsDir(applicationContext);
        // Creates any missing parent directories as well; an existing directory is reused as it
        // is.
        if (!dir.exists() && !dir.mkdirs())
        {
            throw new Exception("Failed to create records directory");
        }

        return dir;
    }


    private File getFileForNewRecord(File recordsDir) throws Exception
    {
        File recordFile = new File(recordsDir, voiceRecordsStorage.getNewRecordsFileName() + RECORD_FILE_EXT);
        // A leftover file with the same name is removed first, and failing to remove it aborts
        // start.
        if (recordFile.exists() && !recordFile.delete())
        {
            throw new Exception("Failed to create record file");
        }

        return recordFile;
    }
}
