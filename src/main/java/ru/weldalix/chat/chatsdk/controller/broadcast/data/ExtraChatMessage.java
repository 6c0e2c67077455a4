/*
 * Parcelable snapshot of a message-type ChatDialogEvent, sent with the new-message broadcast. The
 * event constructor copies the id, account id, direction, text and attachment id, and sets
 * hasAttachment from whether the attachment id is null. The Parcel layout is: long id, tagged
 * account id, direction as an ordinal int (-1 for null), string text, one byte for the flag,
 * tagged attachment id. The reading constructor consumes them in that same order.
 */
package ru.weldalix.chat.chatsdk.controller.broadcast.data;

import android.os.Parcel;
import android.os.Parcelable;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

/**
 * ExtraChatMessage
 * Информация о сообщении, которая рассылается по широковещательным сообщениям при получении нового сообщения
 */
public class ExtraChatMessage implements Parcelable {

    private final long id;
    private final Long accountId;
    private final ChatDialogEventDirection direction;
    private final String text;
    private final boolean hasAttachment;
    private final Long attachmentId;

    /**
     * getTextView is read three times, so the event must have a non-null text view even when it
     * carries only an attachment.
     */
    public ExtraChatMessage(ChatDialogEvent ev) {
        this.id = ev.getId();
        this.accountId = ev.getAccountId();
        this.direction = ev.getDirection();
        this.text = ev.getTextView().getText();
        // For example, attach id 42 gives hasAttachment true and attachmentId 42, while null gives
        // false and null.
        this.hasAttachment = ev.getTextView().getAttachId() != null;
        this.attachmentId = ev.getTextView().getAttachId();
    }

    public long getId() {
        return id;
    }

    public Long getAccountId() {
        return accountId;
    }

    public ChatDialogEventDirection getDirection() {
        return direction;
    }

    public String getText() {
        return text;
    }

    public boolean isHasAttachment() {
        return hasAttachment;
    }

    public Long getAttachmentId() {
        return attachmentId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeValue(this.accountId);
        // Direction travels as its enum ordinal, so the writing and reading sides need the same
        // constant order. -1 marks null.
        dest.writeInt(this.direction == null ? -1 : this.direction.ordinal());
        dest.writeString(this.text);
        // The flag is stored as one byte, 1 or 0, and reading treats any non-zero byte as true.
        dest.writeByte(this.hasAttachment ? (byte) 1 : (byte) 0);
        dest.writeValue(this.attachmentId);
    }

    protected ExtraChatMessage(Parcel in) {
        this.id = in.readLong();
        this.accountId = (Long) in.readValue(Long.class.getClassLoader());
        int tmpDirection = in.readInt();
        // values()[ordinal] maps the int back to the constant, so 0 gives the first declared one.
        this.direction = tmpDirection == -1 ? null : ChatDialogEventDirection.values()[tmpDirection];
        this.text = in.readString();
        this.hasAttachment = in.readByte() != 0;
        this.attachmentId = (Long) in.readValue(Long.class.getClassLoader());
    }

    public static final Parcelable.Creator<ExtraChatMessage> CREATOR = new Parcelable.Creator<ExtraChatMessage>() {
        @Override
        public ExtraChatMessage createFromParcel(Parcel source) {
            return new ExtraChatMessage(source);
        }

        @Override
        public ExtraChatMessage[] newArray(int size) {
            return new ExtraChatMessage[size];
        }
    };
}
