/*
 * Event shown when the dialog is moved to another account, with a display text under type ROUTING;
 * equals compares the text on top of ChatEvent's fields.
 */
package ru.weldalix.chat.chatsdk.model.event;

import java.util.Date;
import java.util.Objects;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

/**
 * Переназначение диалога на другой аккаунт
 */
public class ChatEventRouting extends ChatEvent {

    private final String text;

    public ChatEventRouting(Date eventTimestamp, ChatDialogEventDirection direction, String text) {
        super(EventType.ROUTING, eventTimestamp, direction);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(text, ((ChatEventRouting) o).text);
    }

    @Override
    public int hashCode() {
        // Equal events already share id, type and direction, so the parent hash stays consistent
        // with the wider equals.
        return super.hashCode();
    }
}
