package ru.weldalix.chat.chatsdk.controller.file;

import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile;

/**
 * Информация об инициализированной загрузке файла из чата
 */
public class ChatDownloadingFile {

    /**
     * информация о файле с сервера
     */
    private final ChatFile chatFile;

    /**
     * ссылка на файл на сервере
     */
    private final String url;

    /**
     * количество загруженных байт
     */
    private long loaded = 0;

    /**
     * путь к загруженному файлу
     */
    private String localPath;

    /**
     * количество байт в загрузке
     */
    private long size = 1;

    /**
     * Written from download threads and read elsewhere, so volatile: a reader that sees
     * isDownloaded also sees the localPath written before it. Only the listener accessors are
     * synchronized.
     */
    private volatile boolean isDownloaded = false;
    private volatile boolean isError = false;

    public ChatDownloadingFile(ChatFile chatFile, String url) {
        this.chatFile = chatFile;
        this.url = url;
    }

    public ChatFile getChatFile() {
        return chatFile;
    }

    public String getUrl() {
        return url;
    }

    public long getLoaded() {
        return loaded;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setLoaded(long loaded) {
        this.loaded = loaded;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean error) {
        isError = error;
    }

    private FileProgressListener progressListener;

    /**
     * Synchronized because the download thread reads the listener while the UI may swap or clear
     * it.
     */
    public synchronized void setProgressListener(FileProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public synchronized FileProgressListener getProgressListener() {
        return progressListener;
    }

}
