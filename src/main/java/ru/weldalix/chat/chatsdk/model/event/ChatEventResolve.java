/*
 * Event marking the dialog as closed; it adds no fields, so its equality is exactly ChatEvent's
 * under type RESOLVE.
 */
package ru.weldalix.chat.chatsdk.model.event;

import java.util.Date;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

/**
 * Диалог закрыт
 */
public class ChatEventResolve extends ChatEvent {

    public ChatEventResolve(Date eventTimestamp, ChatDialogEventDirection direction) {
        super(EventType.RESOLVE, eventTimestamp, direction);
    }
}
