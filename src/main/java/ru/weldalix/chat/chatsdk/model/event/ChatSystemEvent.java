/*
 * A chat event of the SYSTEM type that adds a text to the base event's fields; two such events are
 * equal only when the base comparison succeeds and their texts match.
 */
package ru.weldalix.chat.chatsdk.model.event;

import java.util.Date;
import java.util.Objects;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

/**
 * Системное событие
 */
public class ChatSystemEvent extends ChatEvent {

    private final String text;

    public ChatSystemEvent(Date eventTimestamp, ChatDialogEventDirection direction, String text) {
        super(EventType.SYSTEM, eventTimestamp, direction);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        // The cast runs only after super.equals has returned true; Objects.equals treats two null
        // texts as equal.
        return super.equals(o) && Objects.equals(text, ((ChatSystemEvent) o).text);
    }

    @Override
    public int hashCode() {
        // The text is left out of the hash, so events that differ only in text share a hash code.
        return super.hashCode();
    }
}
