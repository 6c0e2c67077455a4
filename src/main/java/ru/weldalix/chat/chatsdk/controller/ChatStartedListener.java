package ru.weldalix.chat.chatsdk.controller;

public interface ChatStartedListener {
    /**
     * Called when the dialog has started and its events are being loaded.
     */
    void onChatStarted();
}
