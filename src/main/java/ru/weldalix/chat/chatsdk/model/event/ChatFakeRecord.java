/*
 * Pending voice record made from a local uri and a duration before the server has it. It is
 * stamped now, sent FROM_VISITOR and has no server file, and, like the other pending events, it
 * keeps a guid and a failed flag that equals compares.
 */
package ru.weldalix.chat.chatsdk.model.event;

import android.net.Uri;

import java.util.Date;
import java.util.Objects;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

/**
 * Голосовая запись посетителя, ещё не подтверждённая сервером; it plays from the local uri and
 * has no text.
 */
public class ChatFakeRecord extends ChatRecord implements FakeEvent {

    private final String guid;
    private boolean failed;

    public ChatFakeRecord(String guid, Uri sourceUri, int durationMillis) {
        super(new Date(), ChatDialogEventDirection.FROM_VISITOR, sourceUri, null, durationMillis);
        this.guid = guid;
        // A negative id from the shared countdown; ChatRecord.fakeRecordId can later hold this
        // value on the record that replaces it.
        setId(nextFakeId());
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public void setFailed(boolean failed) {
        // Changing the flag makes the record unequal to a copy taken before, so the list redraws
        // it.
        this.failed = failed;
    }

    @Override
    public boolean isPendingMessage() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        ChatFakeRecord that = (ChatFakeRecord) o;
        return failed == that.failed && Objects.equals(guid, that.guid);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
