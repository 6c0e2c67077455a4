package ru.weldalix.chat.chatsdk.controller

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log

import java.io.File
import java.io.IOException
import java.util.ArrayDeque

import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile
import ru.weldalix.chat.chatsdk.controller.file.ChatDownloadingFile
import ru.weldalix.chat.chatsdk.controller.file.FileController
import ru.weldalix.chat.chatsdk.controller.file.FileProgressListener

/**
 * Контроллер, отвечающий за воспроизведение полученных голосовых сообщений
 */
class OperatorVoiceMessageController(private val context: Context, private val chatController: ChatController) {

    companion object {
        private val TAG = OperatorVoiceMessageController::class.java.simpleName
    }

    private var mediaPlayer: MediaPlayer? = null
    private val downloadingMessagesQueue = ArrayDeque<ChatDownloadingFile>()
    // Read at each download, so a new config's file controller (its hosts) is the one used.
    private val fileController: FileController
        get() = chatController.fileController

    /**
     * Обработчик события окончания воспроизведения сообщения, удаляет файл из локального хранилища
     * и запускает воспроизведение следующего файла.
     */
    private val onCompletionListener = MediaPlayer.OnCompletionListener {
        // The player is released first so that mediaPlayer is null again and playNextMessage can
        // create a fresh one.
        releaseMediaPlayer()
        // The head of the queue is the message that just finished. It is removed and its file
        // deleted, so the next head becomes the one to play.
        downloadingMessagesQueue.pollFirst()?.let { deletePlayedFile(it.localPath) }
        playNextMessage()
    }

    /**
     * Внешний интерфейс контроллера. Добавляет сообщение в очередь на загрузку и воспроизведение
     *
     * @param voiceMessageId идентификатор голосового сообщения
     */
    fun addVoiceMessageId(voiceMessageId: String) {
        val voiceChatFile = createChatFile(voiceMessageId)
        downloadFile(voiceChatFile)
    }

    /**
     * Создает объект ChatFile на основе id голосового сообщения
     *
     * @param fileId идентификатор голосового сообщения
     */
    private fun createChatFile(fileId: String): ChatFile {
        val message = ChatFile()
        message.filename = fileId
        // Throws NumberFormatException when the id is not a decimal number, so nothing is queued
        // then.
        message.id = fileId.toLong()
        message.length = 0
        message.md5 = ""
        message.mimeType = "audio/wav"
        return message
    }

    /**
     * Загружает файл для последующего воспроизведения и регистрирует обработчик прогресса загрузки.
     *
     * @param chatFile файл, содержащий данные для загрузки
     */
    private fun downloadFile(chatFile: ChatFile) {
        val downloadingFile = fileController.downloadFile(chatFile, chatController.conversationId)
        // The queue order is arrival order, and playback always follows it regardless of which
        // download ends first.
        downloadingMessagesQueue.addLast(downloadingFile)
        downloadingFile.setProgressListener(object : FileProgressListener(downloadingFile) {
            override fun onProgress(chatDownloadingFile: ChatDownloadingFile) {}
            override fun onError(chatDownloadingFile: ChatDownloadingFile) {
                // A file that can't be downloaded leaves the queue, so the messages after it still play.
                downloadingMessagesQueue.remove(chatDownloadingFile)
                if (mediaPlayer == null) {
                    playNextMessage()
                }
            }
            override fun onFinish(chatDownloadingFile: ChatDownloadingFile) {
                // Playback starts only when nothing is playing and the finished file is the head.
                // A later file that finishes early waits until the completion handler reaches it.
                if (mediaPlayer == null && downloadingMessagesQueue.peekFirst() == chatDownloadingFile) {
                    playNextMessage()
                }
            }
        })
    }

    /**
     * Получает локальный путь к первому файлу в очереди на воспроизведение и запускает его воспроизведение.
     * A head still downloading is played by its onFinish.
     */
    private fun playNextMessage() {
        if (downloadingMessagesQueue.isNotEmpty() && downloadingMessagesQueue.peekFirst().isDownloaded) {
            val fileUri = Uri.parse(downloadingMessagesQueue.peekFirst().localPath)
            playFileByUri(fileUri)
        }
    }

    /**
     * Воспроизводит файл хранящийся по переданному Uri
     *
     * @param fileUri локальный путь к файлу
     */
    private fun playFileByUri(fileUri: Uri) {
        try {
            mediaPlayer = MediaPlayer().apply {
                setDataSource(context, fileUri)
                // With prepareAsync, start has to wait for the prepared callback. Calling it
                // earlier would fail because the player is not yet prepared.
                setOnPreparedListener { it.start() }
                setOnCompletionListener(onCompletionListener)
                prepareAsync()
            }
        } catch (e: IOException) {
            Log.e(TAG, e.message.toString())
            // The failed head is dropped like a played one, so the next message can play.
            onCompletionListener.onCompletion(mediaPlayer)
        }
    }

    /**
     * Останавливает воспроизведение текущего сообщения, удаляет все файлы и очищает очередь загрузки/воспроизведения
     */
    fun stopPlayback() {
        mediaPlayer?.apply {
            // stop is called only while playing, because a player that is still preparing or
            // already completed would reject it.
            if (isPlaying)
                stop()
            releaseMediaPlayer()
        }
        if (downloadingMessagesQueue.isNotEmpty()) {
            // Every queued file is deleted, including ones not yet played or still downloading.
            downloadingMessagesQueue.map { it.localPath }.forEach { deletePlayedFile(it) }
            downloadingMessagesQueue.clear()
        }
    }

    /**
     * Удаляет файл, расположенный по локальному пути fileLocalPath
     *
     * @param fileLocalPath локальный путь к сохраненному файлу на устройстве
     */
    private fun deletePlayedFile(fileLocalPath: String) {
        File(fileLocalPath).delete()
    }

    /**
     * Освобождает ресурсы, используемые экземпляром media player
     */
    private fun releaseMediaPlayer() {
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
