package ru.weldalix.chat.chatsdk.controller.file;

import java.io.OutputStream;

/**
 * Where {@link FileController#download(String, DownloadSink)} writes the downloaded bytes.
 */
public interface DownloadSink {
    /**
     * Called once the response is successful; the stream is closed by the caller.
     */
    OutputStream open() throws Exception;
}
