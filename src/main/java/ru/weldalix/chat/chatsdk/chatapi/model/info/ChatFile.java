/*
 * Describes a file attached to a dialog and passes it between Android components through a Parcel.
 * A Parcel is read back by position, so writeToParcel and the Parcel constructor (reached through
 * CREATOR) must handle the seven fields in the same order. equals and hashCode use the same seven
 * fields. getURL builds the download address from the API host and showcase of the given Config
 * plus the dialog id and the file id.
 */
package ru.weldalix.chat.chatsdk.chatapi.model.info;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import ru.weldalix.chat.chatsdk.chatapi.config.Config;

/**
 * Класс, описывающий файл в диалоге
 */
public class ChatFile implements Parcelable, Cloneable {

    private long id;
    private Date regDate;
    private Long ownerId;
    private String filename;
    private String mimeType;
    private long length;
    private String md5;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getRegDate() {
        return regDate;
    }

    public void setRegDate(Date regDate) {
        this.regDate = regDate;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * Joins the parts without checking for slashes. For example, with host H, showcase 5, dialog 7
     * and file id 9, the result is H/visitor/resource/online/dialog/5/7/file/9.
     */
    public String getURL(Config config, long dialogId) {
        StringBuilder url = new StringBuilder();
        url.append(config.getApiHost());
        url.append("/visitor/resource/online/");
        url.append("dialog/").append(config.getShowcaseId()).append("/").append(dialogId);
        url.append("/file/").append(id);
        return url.toString();
    }

    /**
     * mimeType must be set, because a null value throws here. The test is a substring match, so
     * "image/png" gives true.
     */
    public boolean isImage() {
        return mimeType.contains("image");
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone shares the same regDate Date object with
        // the original.
        return super.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChatFile chatFile = (ChatFile) o;

        if (id != chatFile.id) return false;
        if (length != chatFile.length) return false;
        if (regDate != null ? !regDate.equals(chatFile.regDate) : chatFile.regDate != null)
            return false;
        if (ownerId != null ? !ownerId.equals(chatFile.ownerId) : chatFile.ownerId != null)
            return false;
        if (filename != null ? !filename.equals(chatFile.filename) : chatFile.filename != null)
            return false;
        if (mimeType != null ? !mimeType.equals(chatFile.mimeType) : chatFile.mimeType != null)
            return false;
        return md5 != null ? md5.equals(chatFile.md5) : chatFile.md5 == null;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its high and low halves; for id 1 this starts
        // at 1. Each further field is then mixed in with the factor 31.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (regDate != null ? regDate.hashCode() : 0);
        result = 31 * result + (ownerId != null ? ownerId.hashCode() : 0);
        result = 31 * result + (filename != null ? filename.hashCode() : 0);
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + (int) (length ^ (length >>> 32));
        result = 31 * result + (md5 != null ? md5.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        // A null date is written as -1 so that the reading side can restore null.
        dest.writeLong(this.regDate != null ? this.regDate.getTime() : -1);
        // Uses writeValue because ownerId may be null, which writeLong cannot carry.
        dest.writeValue(this.ownerId);
        dest.writeString(this.filename);
        dest.writeString(this.mimeType);
        dest.writeLong(this.length);
        dest.writeString(this.md5);
    }

    public ChatFile() {
    }

    protected ChatFile(Parcel in) {
        this.id = in.readLong();
        long tmpRegDate = in.readLong();
        this.regDate = tmpRegDate == -1 ? null : new Date(tmpRegDate);
        // Reads back the boxed value written by writeValue; the Long class loader lets the Parcel
        // resolve its class.
        this.ownerId = (Long) in.readValue(Long.class.getClassLoader());
        this.filename = in.readString();
        this.mimeType = in.readString();
        this.length = in.readLong();
        this.md5 = in.readString();
    }

    public static final Parcelable.Creator<ChatFile> CREATOR = new Parcelable.Creator<ChatFile>() {
        @Override
        public ChatFile createFromParcel(Parcel source) {
            return new ChatFile(source);
        }

        @Override
        public ChatFile[] newArray(int size) {
            return new ChatFile[size];
        }
    };
}
