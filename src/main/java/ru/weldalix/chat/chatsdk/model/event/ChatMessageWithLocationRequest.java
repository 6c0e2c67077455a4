/*
 * Message asking the visitor for a location; it adds no fields, so it differs from a plain message
 * only by its type, MESSAGE_REQUEST_LOCATION.
 */
package ru.weldalix.chat.chatsdk.model.event;

import java.util.Date;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

/**
 * Запрос местоположения посетителя
 */
public class ChatMessageWithLocationRequest extends ChatMessage {

    public ChatMessageWithLocationRequest(Date eventTimestamp, ChatDialogEventDirection direction, String text, boolean isHtml) {
        super(EventType.MESSAGE_REQUEST_LOCATION, eventTimestamp, direction, text, isHtml);
    }
}
