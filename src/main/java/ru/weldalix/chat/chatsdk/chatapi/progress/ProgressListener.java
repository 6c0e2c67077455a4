package ru.weldalix.chat.chatsdk.chatapi.progress;

/**
 * Download progress of a response body.
 */
public interface ProgressListener {
    /**
     * @param bytesRead     bytes read so far
     * @param contentLength the body length, -1 when unknown
     * @param done          true once the body is read to its end
     */
    void update(long bytesRead, long contentLength, boolean done);
}
