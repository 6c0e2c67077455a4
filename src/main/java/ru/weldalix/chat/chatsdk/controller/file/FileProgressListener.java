/*
 * Callback base tied to one ChatDownloadingFile. FileController calls its three methods from the
 * download thread. removeSelf detaches it only while it is still the record's current listener, so
 * it never clears a newer one.
 */
package ru.weldalix.chat.chatsdk.controller.file;

public abstract class FileProgressListener {

    private ChatDownloadingFile chatDownloadingFile;

    public FileProgressListener(ChatDownloadingFile chatDownloadingFile) {
        this.chatDownloadingFile = chatDownloadingFile;
    }

    public void removeSelf() {
        if (chatDownloadingFile.getProgressListener() == this) {
            chatDownloadingFile.setProgressListener(null);
        }
    }

    public abstract void onProgress(ChatDownloadingFile chatFileDownload);

    public abstract void onError(ChatDownloadingFile chatFileDownload);

    public abstract void onFinish(ChatDownloadingFile chatFileDownload);
}
