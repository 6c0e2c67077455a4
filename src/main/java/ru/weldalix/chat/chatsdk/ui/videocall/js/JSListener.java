/*
 * Callback that the bridge invokes on the main thread for each parsed non-log message.
 */
package ru.weldalix.chat.chatsdk.ui.videocall.js;

public interface JSListener {
    void sendMessage(JSMessageItem messageItem);
}
