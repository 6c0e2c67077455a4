package ru.weldalix.chat.chatsdk.model.event;

import java.util.Date;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

/**
 * Заголовок дня в списке; it has no direction, as its binder is registered under NONE.
 */
public class ChatDate extends ChatEvent {

    public ChatDate(Date date) {
        // The date is stored as passed; no time of day is cut off here.
        super(EventType.DATE, date, ChatDialogEventDirection.NONE);
    }
}
