package ru.weldalix.chat.chatsdk.model.event;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatAccount;

/**
 * Событие диалога в том виде, в котором оно показывается в списке. Type and direction pick the
 * binder, so they are fixed at construction. Equal events have the same class and the same shown
 * content, which the list differ relies on.
 */
public abstract class ChatEvent implements Cloneable {

    /**
     * The ordinal is part of the conversation view types, which allow fewer than 100 types.
     */
    public enum EventType {
        /**
         * Reordering or inserting a constant shifts the ordinals of the ones after it, and so
         * their view types; adding at the end keeps them.
         */
        MESSAGE,
        MESSAGE_ATTACHMENT,
        MESSAGE_BUTTONS,
        MESSAGE_DETAILS,
        MESSAGE_TOOLTIP,
        MESSAGE_REQUEST_LOCATION,
        MESSAGE_LOCATION_RESPONSE,
        ROUTING,
        ASSIGN,
        RESOLVE,
        RATING,
        AGENT_HANDLING,
        SYSTEM,
        DATE,
        RECORD
    }

    /**
     * Pending events get ids below zero, so they never meet a server id.
     */
    private static final AtomicLong lastFakeId = new AtomicLong(0);

    private final EventType type;
    private final Date eventTimestamp;
    private final ChatDialogEventDirection direction;
    /**
     * Zero until set; pending events take a negative id from nextFakeId in their constructor.
     */
    private long id;
    private ChatAccount account;
    private long conversationId;
    private Long showcaseId;
    private boolean history;
    private String userGeneratedUid;
    private boolean readSent;
    private boolean deliverSent;
    private Date readTimestamp;
    private Date deliverTimestamp;

    protected ChatEvent(EventType type, Date eventTimestamp, ChatDialogEventDirection direction) {
        this.type = type;
        this.eventTimestamp = eventTimestamp;
        this.direction = direction;
    }

    protected static long nextFakeId() {
        // Gives -1, then -2, -3 and so on, unique across threads. Zero, the default id, is never
        // handed out.
        return lastFakeId.decrementAndGet();
    }

    public EventType getType() {
        return type;
    }

    public Date getEventTimestamp() {
        return eventTimestamp;
    }

    public ChatDialogEventDirection getDirection() {
        return direction;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ChatAccount getAccount() {
        return account;
    }

    public void setAccount(ChatAccount account) {
        this.account = account;
    }

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public Long getShowcaseId() {
        return showcaseId;
    }

    public void setShowcaseId(Long showcaseId) {
        this.showcaseId = showcaseId;
    }

    public boolean isHistory() {
        return history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }

    public String getUserGeneratedUid() {
        return userGeneratedUid;
    }

    public void setUserGeneratedUid(String userGeneratedUid) {
        this.userGeneratedUid = userGeneratedUid;
    }

    public boolean isReadSent() {
        return readSent;
    }

    public void setReadSent(boolean readSent) {
        this.readSent = readSent;
    }

    public boolean isDeliverSent() {
        return deliverSent;
    }

    public void setDeliverSent(boolean deliverSent) {
        this.deliverSent = deliverSent;
    }

    public Date getReadTimestamp() {
        return readTimestamp;
    }

    public void setReadTimestamp(Date readTimestamp) {
        this.readTimestamp = readTimestamp;
    }

    public Date getDeliverTimestamp() {
        return deliverTimestamp;
    }

    public void setDeliverTimestamp(Date deliverTimestamp) {
        this.deliverTimestamp = deliverTimestamp;
    }

    /**
     * True for a visitor event that the server has not confirmed yet; such events implement
     * FakeEvent.
     */
    public boolean isPendingMessage() {
        return false;
    }

    /**
     * A shallow copy of the same class.
     */
    @Override
    public ChatEvent clone() throws CloneNotSupportedException {
        // Dates, account and subclass lists are shared by the original and the copy, so changing
        // one of them in place changes both.
        return (ChatEvent) super.clone();
    }

    /**
     * Subclasses add their own fields; the class check here makes their casts safe.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChatEvent that = (ChatEvent) o;
        // readSent and deliverSent are left out, so setting them alone is not a change for the
        // list; the read and deliver timestamps are compared.
        return id == that.id
                && conversationId == that.conversationId
                && history == that.history
                && type == that.type
                && direction == that.direction
                && Objects.equals(eventTimestamp, that.eventTimestamp)
                && Objects.equals(account, that.account)
                && Objects.equals(showcaseId, that.showcaseId)
                && Objects.equals(userGeneratedUid, that.userGeneratedUid)
                && Objects.equals(readTimestamp, that.readTimestamp)
                && Objects.equals(deliverTimestamp, that.deliverTimestamp);
    }

    @Override
    public int hashCode() {
        // Only id, type and direction go in, so changing shown content keeps the hash. setId does
        // change it, so an event must not sit in a hash set while its id changes.
        return Objects.hash(id, type, direction);
    }
}
