/*
 * Message that carries a file beside its text and HTML flag, built on ChatMessage under type
 * MESSAGE_ATTACHMENT; the file is fixed at construction and is null if the caller passes none.
 */
package ru.weldalix.chat.chatsdk.model.event;

import java.util.Date;
import java.util.Objects;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile;

/**
 * Сообщение с вложенным файлом
 */
public class ChatMessageWithAttachment extends ChatMessage {

    private final ChatFile file;

    public ChatMessageWithAttachment(Date eventTimestamp, ChatDialogEventDirection direction, String text, ChatFile file, boolean isHtml) {
        super(EventType.MESSAGE_ATTACHMENT, eventTimestamp, direction, text, isHtml);
        this.file = file;
    }

    public ChatFile getFile() {
        return file;
    }

    @Override
    public boolean equals(Object o) {
        // The file is compared with Objects.equals, so two null files match.
        return super.equals(o) && Objects.equals(file, ((ChatMessageWithAttachment) o).file);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
