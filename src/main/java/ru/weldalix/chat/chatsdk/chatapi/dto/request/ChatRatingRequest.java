/*
 * Holds the visitor's rate in one final field with no accessor.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.request;

/**
 * Оценка диалога посетителем
 */
public class ChatRatingRequest {
    private final int rate;

    public ChatRatingRequest(int rate) {
        this.rate = rate;
    }
}
