/*
 * Voice record event under type RECORD, built directly on ChatEvent rather than ChatMessage, so it
 * has no text field of its own. The local uri, server file and duration are set at construction
 * and can be replaced later through setters, while fakeRecordId is set separately. All four fields
 * join ChatEvent's fields in equals, so any change to them marks the row as changed.
 */
package ru.weldalix.chat.chatsdk.model.event;

import android.net.Uri;

import java.util.Date;
import java.util.Objects;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile;

/**
 * Голосовая запись. It plays from the local sourceUri when there is one, else from sourceFile on
 * the server. fakeRecordId is the id of the pending record it replaced, so its player entry stays.
 */
public class ChatRecord extends ChatEvent {

    /**
     * Null until setFakeRecordId is called; a pending record's id is negative because
     * ChatFakeRecord takes it from the countdown in ChatEvent.
     */
    private Long fakeRecordId;
    private Uri sourceUri;
    private ChatFile sourceFile;
    /**
     * Stored in milliseconds, exactly as given to the constructor or setter.
     */
    private int durationMillis;

    public ChatRecord(Date eventTimestamp, ChatDialogEventDirection direction, Uri sourceUri, ChatFile sourceFile, int durationMillis) {
        super(EventType.RECORD, eventTimestamp, direction);
        this.sourceUri = sourceUri;
        this.sourceFile = sourceFile;
        this.durationMillis = durationMillis;
    }

    public Long getFakeRecordId() {
        return fakeRecordId;
    }

    public void setFakeRecordId(Long fakeRecordId) {
        this.fakeRecordId = fakeRecordId;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public void setSourceUri(Uri sourceUri) {
        this.sourceUri = sourceUri;
    }

    public ChatFile getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(ChatFile sourceFile) {
        this.sourceFile = sourceFile;
    }

    public int getDurationMillis() {
        return durationMillis;
    }

    public void setDurationMillis(int durationMillis) {
        this.durationMillis = durationMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        ChatRecord that = (ChatRecord) o;
        return durationMillis == that.durationMillis
                && Objects.equals(fakeRecordId, that.fakeRecordId)
                && Objects.equals(sourceUri, that.sourceUri)
                && Objects.equals(sourceFile, that.sourceFile);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
