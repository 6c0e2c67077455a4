/*
 * Pending visitor text created before the server confirms it, timestamped now, sent FROM_VISITOR
 * and never HTML. The guid and failed flag are compared in equals, so a send failure shows up as a
 * changed list item.
 */
package ru.weldalix.chat.chatsdk.model.event;

import java.util.Date;
import java.util.Objects;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

/**
 * Текст посетителя, ещё не подтверждённый сервером
 */
public class ChatFakeMessage extends ChatMessage implements FakeEvent {

    private final String guid;
    private boolean failed;

    public ChatFakeMessage(String text, String guid) {
        super(new Date(), ChatDialogEventDirection.FROM_VISITOR, text, false);
        this.guid = guid;
        // Takes a negative id from the counter shared by every pending event class, for example -3
        // when two pending events came before it.
        setId(nextFakeId());
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    @Override
    public boolean isPendingMessage() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        ChatFakeMessage that = (ChatFakeMessage) o;
        return failed == that.failed && Objects.equals(guid, that.guid);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
