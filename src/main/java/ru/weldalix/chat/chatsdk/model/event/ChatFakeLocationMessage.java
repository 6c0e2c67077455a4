/*
 * Pending location message created on the visitor side before the server answers. It is stamped
 * with the current time, direction FROM_VISITOR, no text and no HTML, and it carries a guid and a
 * failed flag that both join equals.
 */
package ru.weldalix.chat.chatsdk.model.event;

import java.util.Date;
import java.util.Objects;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

/**
 * Местоположение посетителя, ещё не подтверждённое сервером; it has no text and starts FETCHING.
 */
public class ChatFakeLocationMessage extends ChatMessageWithLocationResponse implements FakeEvent {

    private final String guid;
    private boolean failed;

    public ChatFakeLocationMessage(String guid) {
        super(new Date(), ChatDialogEventDirection.FROM_VISITOR, null, false);
        this.guid = guid;
        // nextFakeId counts down from zero, so the first pending event gets -1 and the next -2,
        // never meeting a server id.
        setId(nextFakeId());
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public void setFailed(boolean failed) {
        // Flipping this flag makes the message unequal to an earlier copy, so the list redraws it.
        this.failed = failed;
    }

    @Override
    public boolean isPendingMessage() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        ChatFakeLocationMessage that = (ChatFakeLocationMessage) o;
        return failed == that.failed && Objects.equals(guid, that.guid);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
