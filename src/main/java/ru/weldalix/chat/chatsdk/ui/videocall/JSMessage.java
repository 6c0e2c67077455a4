package ru.weldalix.chat.chatsdk.ui.videocall;

/**
 * Each method returns a JavaScript snippet that VideoCallView runs in its WebView.
 */
public interface JSMessage {

    // Общий метод для получения сообщения video call устройствам
    String getAnswerMessage(String message);
    // Общий метод для получения сообщения video call устройствам
    String getCandidateMessage(String message);
    // Текущие сообщения для управления camera и microphone
    String getCameraMessage(String state);
    /**
     * state takes a CameraState value, "on" or "off".
     */
    String getMicrophoneMessage(String state);
    // Дополнительное сообщение
    String getRefreshMessage();
}
