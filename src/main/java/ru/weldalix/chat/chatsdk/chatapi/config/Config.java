/*
 * Holds the chat client's connection settings (an API host, wsHost and a showcase id) and lets
 * them travel between Android components as a Parcelable. The values go into a Parcel through
 * writeToParcel and come back through CREATOR, which calls the protected Parcel constructor.
 */
package ru.weldalix.chat.chatsdk.chatapi.config;

import android.os.Parcel;
import android.os.Parcelable;

public class Config implements Parcelable {
    private long showcaseId;
    private String apiHost;
    private String wsHost;

    public Config(String apiHost, String wsHost, long showcaseId) {
        this.apiHost = apiHost;
        this.wsHost = wsHost;
        this.showcaseId = showcaseId;
    }

    public String getApiHost() {
        return apiHost;
    }

    public void setApiHost(String apiHost) {
        this.apiHost = apiHost;
    }

    public String getWsHost() {
        return wsHost;
    }

    public void setWsHost(String wsHost) {
        this.wsHost = wsHost;
    }

    public long getShowcaseId() {
        return showcaseId;
    }

    public void setShowcaseId(long showcaseId) {
        this.showcaseId = showcaseId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written as apiHost, wsHost, showcaseId, and the Parcel constructor must read
        // them in that same order, because a Parcel keeps no field names and a mismatch would swap
        // or corrupt values.
        dest.writeString(this.apiHost);
        dest.writeString(this.wsHost);
        dest.writeLong(this.showcaseId);
    }

    protected Config(Parcel in) {
        this.apiHost = in.readString();
        this.wsHost = in.readString();
        this.showcaseId = in.readLong();
    }

    public static final Parcelable.Creator<Config> CREATOR = new Parcelable.Creator<Config>() {
        @Override
        public Config createFromParcel(Parcel source) {
            return new Config(source);
        }

        @Override
        public Config[] newArray(int size) {
            return new Config[size];
        }
    };
}
