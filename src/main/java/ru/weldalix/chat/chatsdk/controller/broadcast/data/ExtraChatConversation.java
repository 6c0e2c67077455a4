/*
 * Parcelable payload describing a conversation, attached to broadcast intents. The full
 * constructor fills every field. The id-only one leaves the account id and robot flag null and the
 * message count at 0. writeToParcel and the Parcel constructor must keep the same order (id,
 * account id, robot flag, message count), and the boxed fields go through writeValue so null
 * survives the round trip.
 */
package ru.weldalix.chat.chatsdk.controller.broadcast.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ExtraChatConversation
 * Информация об обращении, которая рассылается по широковещательным сообщениям
 */
public class ExtraChatConversation implements Parcelable {

    /**
     * ид диалога
     */
    private final long id;
    /**
     * ид клиента
     */
    private final Long accountId;
    /**
     * Boxed so the id-only constructor can leave it null, in which case getRobot returns null.
     */
    private final Boolean isRobot;
    /**
     * количество текстовых сообщений, отправленных в чат
     */
    private final int messageCount;

    public ExtraChatConversation(long id, long accountId, boolean isRobot, int messageCount) {
        this.id = id;
        // This constructor takes primitives, so after autoboxing both boxed fields are non-null
        // here.
        this.accountId = accountId;
        this.isRobot = isRobot;
        this.messageCount = messageCount;
    }

    /**
     * Информация об обращении, которая рассылается по широковещательным сообщениям при открытии нового диалога
     */
    public ExtraChatConversation(long id) {
        this.id = id;
        this.accountId = null;
        this.isRobot = null;
        this.messageCount = 0;
    }

    public long getId() {
        return id;
    }

    public Long getAccountId() {
        return accountId;
    }

    public Boolean getRobot() {
        return isRobot;
    }

    public int getMessageCount() {
        return messageCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        // writeValue stores a type tag before the value, so a null Long is written and read back
        // as null.
        dest.writeValue(this.accountId);
        dest.writeValue(this.isRobot);
        dest.writeInt(this.messageCount);
    }

    protected ExtraChatConversation(Parcel in) {
        this.id = in.readLong();
        this.accountId = (Long) in.readValue(Long.class.getClassLoader());
        this.isRobot = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.messageCount = in.readInt();
    }

    /**
     * Android finds this static field by name to rebuild the object from a Parcel, for example
     * when a receiver calls getParcelableExtra.
     */
    public static final Parcelable.Creator<ExtraChatConversation> CREATOR = new Parcelable.Creator<ExtraChatConversation>() {
        @Override
        public ExtraChatConversation createFromParcel(Parcel source) {
            return new ExtraChatConversation(source);
        }

        @Override
        public ExtraChatConversation[] newArray(int size) {
            return new ExtraChatConversation[size];
        }
    };
}
