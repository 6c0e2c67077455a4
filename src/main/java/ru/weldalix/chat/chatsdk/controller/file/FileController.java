/*
 * Downloads chat attachments into the app's external pictures or downloads folder and opens them
 * afterwards. downloadFile keeps one ChatDownloadingFile per ChatFile in a synchronized map. A
 * repeat request returns the existing record. A new one is queued on a two-thread pool, where
 * downloadInternal streams the response to disk, updates the record and notifies its current
 * FileProgressListener. On failure the record is flagged and removed from the map, so a later call
 * starts over. On success it stays, and openFile passes its local path to a FileOpenListener or to
 * an ACTION_VIEW intent.
 */
package ru.weldalix.chat.chatsdk.controller.file;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.chatapi.config.Config;
import ru.weldalix.chat.chatsdk.chatapi.config.RetrofitConfig;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile;
import ru.weldalix.chat.chatsdk.util.AndroidFileUtils;
import ru.weldalix.chat.chatsdk.util.Toaster;
import ru.weldalix.chat.chatsdk.util.Utils;

public class FileController {

    /**
     * Keyed by ChatFile, so deduplication depends on ChatFile's equals and hashCode.
     */
    private Map<ChatFile, ChatDownloadingFile> downloadRequestMap = Collections.synchronizedMap(new HashMap<ChatFile, ChatDownloadingFile>());

    /**
     * MAX_PARALLEL_DOWNLOADS is a compile-time constant, so it already holds 2 when this
     * initializer runs, though it is declared below it.
     */
    private Executor fileDownloadExecutor = Executors.newFixedThreadPool(MAX_PARALLEL_DOWNLOADS);
    private static final int MAX_PARALLEL_DOWNLOADS = 2;

    private Config config;
    private Context context;
    /**
     * Makes the lookup and insert in downloadFile one atomic step, so two callers asking for the
     * same file get one record and one download. The synchronized map alone guards only single
     * calls.
     */
    private Lock lock = new ReentrantLock();
    private FileOpenListener fileOpenListener;

    public FileController(Context context, Config config) {
        this.context = context;
        this.config = config;
    }

    public ChatDownloadingFile downloadFile(ChatFile file, long conversationId) {
        lock.lock();
        ChatDownloadingFile downloadingFile;
        try {
            // An existing record is returned as it is, whether it is still running or already
            // finished.
            downloadingFile = downloadRequestMap.get(file);
            if (downloadingFile != null) {
                return downloadingFile;
            }
            String downloadUrl = file.getURL(config, conversationId);
            downloadingFile = new ChatDownloadingFile(file, downloadUrl);
            downloadRequestMap.put(file, downloadingFile);
        } finally {
            lock.unlock();
        }
        // Scheduling happens after unlocking. The record is already in the map, so concurrent
        // callers get it and queue nothing.
        downloadInternal(downloadingFile, file.getLength());
        return downloadingFile;
    }

    public ChatDownloadingFile getDownloadingFile(ChatFile chatFile) {
        return downloadRequestMap.get(chatFile);
    }

    /**
     * Blocking variant that runs on the caller's thread with the plain client and throws
     * IOException for any status other than 200, e.g. 204 or 206. It copies the body into the sink
     * in 8 KB chunks, and try-with-resources closes both streams on failure too.
     */
    public void download(String downloadUrl, DownloadSink sink) throws Exception {
        OkHttpClient client = RetrofitConfig.getClient(context);
        Request request = new Request.Builder().url(downloadUrl).get().build();
        Call call = client.newCall(request);
        Response response = call.execute();
        if (response.code() != HttpURLConnection.HTTP_OK) {
            response.close();
            throw new IOException("Response was not successful, code " + response.code());
        }
        try (
                InputStream input = response.body().byteStream();
                OutputStream output = sink.open()
                ) {
            byte[] buffer = new byte[8192];
            int nRead;
            while ((nRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, nRead);
            }
        }
    }

    private void downloadInternal(ChatDownloadingFile chatFileDownload, long size) {
        fileDownloadExecutor.execute(() -> {
            // Whenever the client's progress callback fires, it stores the byte count and notifies
            // whichever listener is attached at that moment, on the download thread.
            OkHttpClient client = RetrofitConfig.getClientWithProgressListener(context, (loaded, total, done) -> {
                chatFileDownload.setLoaded(loaded);
                FileProgressListener progressListener = chatFileDownload.getProgressListener();
                if (progressListener != null) {// todo: возможно имеет больше смысла вынести onProgress на другой поток
                    progressListener.onProgress(chatFileDownload);
                }
            });
            Request request = new Request.Builder().url(chatFileDownload.getUrl()).get().build();
            Call call = client.newCall(request);
            try {
                // Resets the counters and notifies once before the request, so a listener can show
                // an empty bar before any bytes arrive.
                chatFileDownload.setLoaded(0);
                chatFileDownload.setSize(size);
                // The listener is re-read through the synchronized getter every time, because it
                // can be replaced or removed (removeSelf) while the download runs.
                FileProgressListener progressListener = chatFileDownload.getProgressListener();
                if (progressListener != null) {
                    progressListener.onProgress(chatFileDownload);
                }
                Response response = call.execute();
                if (response.code() != HttpURLConnection.HTTP_OK) {
                    // A non-200 reply is an error like any other: the outer catch flags it, tells
                    // the listener and removes the record, so the next downloadFile call retries.
                    response.close();
                    throw new IOException("Response was not successful, code " + response.code());
                }
                ChatFile chatFile = chatFileDownload.getChatFile();
                File destDir = chatFile.isImage() ?
                        AndroidFileUtils.getPicturesExternalPath(context) :
                        AndroidFileUtils.getDownloadsExternalPath(context);
                // If the server's filename would land outside the folder, an IOException is thrown
                // and handled by the outer catch like any other failure.
                File destFile = resolveInDirectory(destDir, chatFile.getFilename());
                // Set before any bytes are written, so it is also present for partial or failed
                // downloads. openFile checks isDownloaded before using it.
                chatFileDownload.setLocalPath(destFile.toString());
                // false truncates an existing file of the same name instead of appending.
                FileOutputStream outputStream = new FileOutputStream(destFile, false);
                InputStream inputStream = null;
                try {
                    inputStream = response.body().byteStream();
                    byte[] buff = new byte[1024 * 4];
                    int len = 0;
                    while ((len = inputStream.read(buff)) != -1) {
                        outputStream.write(buff, 0, len);
                    }
                    // Set only after the whole body is written and before onFinish. Because the
                    // flag is volatile and written after localPath, a reader that sees true also
                    // sees the path.
                    chatFileDownload.setDownloaded(true);
                    progressListener = chatFileDownload.getProgressListener();
                    if (progressListener != null) {
                        progressListener.onFinish(chatFileDownload);
                    }
                } catch (IOException e) {
                    // Streaming errors flag the record, notify the listener and drop the record
                    // from the map, and the finally block still closes both streams.
                    chatFileDownload.setError(true);
                    progressListener = chatFileDownload.getProgressListener();
                    if (progressListener != null) {
                        progressListener.onError(chatFileDownload);
                    }
                    // Removal lets the next downloadFile create a fresh record, while anyone
                    // holding the old one still sees isError true.
                    downloadRequestMap.remove(chatFileDownload.getChatFile());
                    return;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } catch (IOException e) {
                // Catches non-200 replies, rejected names, failures to create the file and I/O
                // errors from execute.
                chatFileDownload.setError(true);
                FileProgressListener progressListener = chatFileDownload.getProgressListener();
                if (progressListener != null) {
                    progressListener.onError(chatFileDownload);
                }
                downloadRequestMap.remove(chatFileDownload.getChatFile());
                return;
            }
        });
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so a name like "../x" maps outside dir and
     * is rejected. The trailing separator keeps a sibling such as "Download2" from matching the
     * prefix "Download".
     */
    private static File resolveInDirectory(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String base = dir.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("File name is outside of destination directory: " + name);
        }
        return file;
    }

    /**
     * Открывает загруженный файл через слушатель, а без него ищет внешнее приложение
     */
    public void openFile(ChatFile chatFile) {
        ChatDownloadingFile chatFileDownload = getDownloadingFile(chatFile);
        // A record that is missing, still running or failed gets a toast instead.
        if (chatFileDownload != null && chatFileDownload.isDownloaded()) {
            File file = new File(chatFileDownload.getLocalPath());
            if (fileOpenListener != null) {
                fileOpenListener.onFileOpen(file);
            } else {
                sendOpenFileIntent(file);
            }
        } else {
            Toaster.toast(context, R.string.nchat_file_not_loaded_yet, Toast.LENGTH_SHORT);
        }
    }

    private void sendOpenFileIntent(File file) {
        //Get URI and MIME type of file
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.toString());
        // getMimeTypeFromExtension returns null for an unknown extension, and the intent then
        // carries no type.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // FileProvider turns the file into a content URI under the authority from Utils, which
        // other apps can be granted access to.
        Uri data = FileProvider.getUriForFile(context, Utils.getFileProviderAuthority(context), file);


        //Open file with user selected app
        Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
        openFileIntent.setDataAndType(data, mime);
        // NEW_TASK lets startActivity work from a non-Activity context, and the read grant lets
        // the chosen app open the content URI.
        openFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(openFileIntent);
        } catch (ActivityNotFoundException e) {
            // Thrown when no installed app handles this URI and type.
            Toaster.toast(context, R.string.nchat_no_app_to_handle_file, Toast.LENGTH_SHORT);
        }
    }

    public Config getConfig() {
        return config;
    }

    /**
     * A non-null listener replaces the default intent in openFile.
     */
    public void setOpenFileListener(FileOpenListener fileOpenListener) {
        this.fileOpenListener = fileOpenListener;
    }
}
