/*
 * Message with a details text that can be expanded, under type MESSAGE_DETAILS. The details start
 * null and expanded starts false, and both are set after construction rather than through the
 * constructor.
 */
package ru.weldalix.chat.chatsdk.model.event;

import java.util.Date;
import java.util.Objects;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

/**
 * Сообщение с раскрываемым подробным текстом
 */
public class ChatMessageWithDetails extends ChatMessage {

    private String details;
    private boolean expanded;

    public ChatMessageWithDetails(Date eventTimestamp, ChatDialogEventDirection direction, String text, boolean isHtml) {
        super(EventType.MESSAGE_DETAILS, eventTimestamp, direction, text, isHtml);
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        ChatMessageWithDetails that = (ChatMessageWithDetails) o;
        // Both the details and the expanded flag enter equals, so toggling expansion makes the
        // list treat the row as changed and bind it again.
        return expanded == that.expanded && Objects.equals(details, that.details);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
