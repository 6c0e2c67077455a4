/*
 * Event shown when the dialog passes to an operator, carrying a text for display; its type is
 * always AGENT_HANDLING, and the text is the only field it adds to what ChatEvent compares.
 */
package ru.weldalix.chat.chatsdk.model.event;

import java.util.Date;
import java.util.Objects;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

/**
 * Переключение диалога на оператора
 */
public class ChatEventAgentHandling extends ChatEvent {

    private final String text;

    public ChatEventAgentHandling(Date eventTimestamp, ChatDialogEventDirection direction, String text) {
        super(EventType.AGENT_HANDLING, eventTimestamp, direction);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        // The cast is safe because ChatEvent.equals has already rejected null and objects of
        // another class.
        return super.equals(o) && Objects.equals(text, ((ChatEventAgentHandling) o).text);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
