package ru.weldalix.chat.chatsdk.model.event;

import java.util.Date;
import java.util.Objects;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

/**
 * Сообщение с всплывающей подсказкой
 */
public class ChatMessageWithTooltip extends ChatMessage {

    /**
     * Null until set; the tooltip is not passed to the constructor.
     */
    private String tooltipText;

    public ChatMessageWithTooltip(Date eventTimestamp, ChatDialogEventDirection direction, String text, boolean isHtml) {
        super(EventType.MESSAGE_TOOLTIP, eventTimestamp, direction, text, isHtml);
    }

    public String getTooltipText() {
        return tooltipText;
    }

    public void setTooltipText(String tooltipText) {
        this.tooltipText = tooltipText;
    }

    @Override
    public boolean equals(Object o) {
        // A new tooltip text counts as a change for the list.
        return super.equals(o) && Objects.equals(tooltipText, ((ChatMessageWithTooltip) o).tooltipText);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
