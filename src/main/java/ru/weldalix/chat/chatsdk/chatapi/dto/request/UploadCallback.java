package ru.weldalix.chat.chatsdk.chatapi.dto.request;

/**
 * Upload progress of a request body; called on the thread that writes the body.
 */
public interface UploadCallback {
    /**
     * @param percentage sent part of the body, 0 to 100
     */
    void onProgressUpdate(int percentage);

    void onError();

    void onFinish();
}
