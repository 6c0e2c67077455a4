/*
 * Mirrors upload progress onto one FileUploadView: each progress update shows the bar with the new
 * value, while an error or a finish hides the bar and sets it back to 0 for the next upload.
 */
package ru.weldalix.chat.chatsdk.fragment.chathelpers;

import ru.weldalix.chat.chatsdk.chatapi.dto.request.UploadCallback;
import ru.weldalix.chat.chatsdk.ui.FileUploadView;

public class FileUploadListener implements UploadCallback {
    private FileUploadView fileUploadView;

    public FileUploadListener(FileUploadView fileUploadView) {
        this.fileUploadView = fileUploadView;
    }

    @Override
    public void onProgressUpdate(int progress) {
        fileUploadView.setProgressVisible(true);
        fileUploadView.setProgress(progress);
    }

    @Override
    public void onError() {
        fileUploadView.setProgressVisible(false);
        fileUploadView.setProgress(0);
    }

    @Override
    public void onFinish() {
        fileUploadView.setProgressVisible(false);
        fileUploadView.setProgress(0);
    }
}
