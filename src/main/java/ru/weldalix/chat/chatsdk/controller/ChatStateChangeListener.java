/*
 * Receives each new ChatState; ChatFragment registers one only while started.
 */
package ru.weldalix.chat.chatsdk.controller;

public interface ChatStateChangeListener {
    void onStateChanged(ChatState state);
}
