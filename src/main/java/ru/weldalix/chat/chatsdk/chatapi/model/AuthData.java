/*
 * Bundles a crm id, an optional token and a string-to-string map, and passes them between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor must keep the same order:
 * the map size, then each key and value pair, then crmId, then token. CREATOR hands each incoming
 * Parcel to that constructor.
 */
package ru.weldalix.chat.chatsdk.chatapi.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class AuthData implements Parcelable {
    private final Map<String, String> data;
    private final String crmId;
    private final String token;

    /**
     * With this constructor the token stays null. writeString and readString carry that null
     * through a Parcel unchanged.
     */
    public AuthData(String crmId) {
        data = new HashMap<>();
        this.crmId = crmId;
        this.token = null;
    }

    public AuthData(String crmId, String token) {
        data = new HashMap<>();
        this.crmId = crmId;
        this.token = token;
    }

    /**
     * Entries go into a HashMap, so putting a repeated key overwrites the earlier value.
     */
    public void put(String key, String value) {
        data.put(key, value);
    }

    /**
     * Returns the live map, so changes made through it also change what writeToParcel writes.
     */
    public Map<String, String> getData() {
        return data;
    }

    public String getCrmId() {
        return crmId;
    }

    public String getToken() {
        return token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count is written first so the reading constructor knows how many pairs follow. With
        // an empty map, only 0 is written.
        dest.writeInt(data.size());

        for (Map.Entry<String, String> entry : data.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }

        dest.writeString(this.crmId);
        dest.writeString(this.token);
    }

    protected AuthData(Parcel in) {
        int size = in.readInt();
        data = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            // The key is read before the value because Java evaluates arguments left to right,
            // which matches the write order.
            data.put(in.readString(), in.readString());
        }

        this.crmId = in.readString();
        this.token = in.readString();
    }

    public static final Parcelable.Creator<AuthData> CREATOR = new Parcelable.Creator<AuthData>() {
        @Override
        public AuthData createFromParcel(Parcel source) {
            return new AuthData(source);
        }

        @Override
        public AuthData[] newArray(int size) {
            return new AuthData[size];
        }
    };
}
