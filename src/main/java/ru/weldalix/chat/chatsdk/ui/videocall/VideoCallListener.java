package ru.weldalix.chat.chatsdk.ui.videocall;

import ru.weldalix.chat.chatsdk.ui.videocall.js.JSMessageItem;

/**
 *  Отслеживание входящих сообщений video call устройствам
 */
public interface VideoCallListener {
    /**
     * Receives each message the page sends through the JavaScript bridge.
     */
    void processMessage(JSMessageItem jsMessageItem);
}
