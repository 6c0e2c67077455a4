/*
 * Text message in the list and the base of each message variant here. The public constructor fixes
 * type MESSAGE, while the protected one lets subclasses pass their own type along with the same
 * text and HTML flag. The text and HTML flag are final, so sameOperatorAgain is the only field
 * here that can change later.
 */
package ru.weldalix.chat.chatsdk.model.event;

import java.util.Date;
import java.util.Objects;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

/**
 * Текстовое сообщение
 */
public class ChatMessage extends ChatEvent {

    private final String text;
    private final boolean isHtml;
    /**
     * Set by the list for a message that follows another message of the same operator.
     */
    private boolean sameOperatorAgain;

    public ChatMessage(Date eventTimestamp, ChatDialogEventDirection direction, String text, boolean isHtml) {
        this(EventType.MESSAGE, eventTimestamp, direction, text, isHtml);
    }

    protected ChatMessage(EventType type, Date eventTimestamp, ChatDialogEventDirection direction, String text, boolean isHtml) {
        super(type, eventTimestamp, direction);
        this.text = text;
        this.isHtml = isHtml;
    }

    public String getText() {
        return text;
    }

    public boolean isHtml() {
        return isHtml;
    }

    public boolean isSameOperatorAgain() {
        return sameOperatorAgain;
    }

    public void setSameOperatorAgain(boolean sameOperatorAgain) {
        this.sameOperatorAgain = sameOperatorAgain;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        ChatMessage that = (ChatMessage) o;
        // sameOperatorAgain is part of equality, so when the list flips it the row counts as
        // changed and is bound again; subclasses call this method first and then compare their own
        // fields.
        return isHtml == that.isHtml
                && sameOperatorAgain == that.sameOperatorAgain
                && Objects.equals(text, that.text);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
