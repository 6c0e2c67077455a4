/*
 * Streams a local file as an OkHttp request body, reporting upload progress, completion and
 * failure to an optional UploadCallback. The MIME type comes from the file's extension and the
 * length from the file size. getName supplies the file's name.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.request;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;

import okio.BufferedSink;

/**
 * Контейнер для загрузки файлов
 */
public class ChatFileUploadRequest extends ChatUploadRequest {
    private UploadCallback listener;
    private File file;
    private String path;

    private static final int DEFAULT_BUFFER_SIZE = 2048;

    public ChatFileUploadRequest(File file, UploadCallback listener) {
        super();
        this.file = file;
        this.listener = listener;
    }

    /**
     * @return MediaType of the file
     */
    @Override public MediaType contentType() {
        // The extension is taken from the path; for example, photo.jpg gives jpg and then
        // image/jpeg. An unknown or missing extension falls back to application/octet-stream.
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getPath());
        String mimeType =  MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        if (mimeType == null) {
            return MediaType.parse("application/octet-stream");
        }
        return MediaType.parse(mimeType);
    }

    @Override
    public long contentLength() throws IOException {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Progress is the percentage of bytes written so far; for example, 4096 of 10000 bytes
        // gives 40. An empty file skips the loop, so onFinish is called without any progress
        // update.
        long total = file.length();
        long uploaded = 0;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        FileInputStream in = new FileInputStream(this.file);

        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                uploaded += read;
                sink.write(buffer, 0, read);
                if (this.listener != null) {
                    int progress = (int) ((uploaded / (float) total) * 100);
                    this.listener.onProgressUpdate(progress);
                }
            }
            if (this.listener != null) {
                this.listener.onFinish();
            }

        } catch (IOException e) {
            if (this.listener != null) {
                this.listener.onError();
            }
            // After onError the exception is rethrown so the call still fails.
            throw e;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public String getName() {
        return file.getName();
    }
}
