/*
 * Holds a point as longitude and latitude, plus an optional address and title. It has setters for
 * each field, a copy constructor and Parcelable support, so instances can be written to a Parcel
 * and rebuilt from one.
 */
package ru.weldalix.chat.chatsdk.chatapi.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Coordinates and optional address and title, all of which go through a Parcel.
 */
public class ChatLocation implements Parcelable {

    /**
     * Boxed Doubles, so a coordinate can be null, as the no-arg constructor leaves them.
     */
    private Double locLongitude;
    private Double locLatitude;
    private String locAddress;
    private String locTitle;

    public ChatLocation() {}

    /**
     * Address and title stay null.
     */
    public ChatLocation(final Double longitude, final Double latitude) {
        this.locLongitude = longitude;
        this.locLatitude = latitude;
    }

    /**
     * Takes longitude before latitude. For example, new ChatLocation(37.6, 55.7, a, t) sets
     * longitude 37.6 and latitude 55.7, so swapping the arguments silently swaps the coordinates.
     */
    public ChatLocation(final Double longitude, final Double latitude, final String address, final String title) {
        this.locLongitude = longitude;
        this.locLatitude = latitude;
        this.locAddress = address;
        this.locTitle = title;
    }

    /**
     * Copies each field from the source. Double and String are immutable, so the copy shares no
     * mutable state with the source. A null argument throws NullPointerException.
     */
    public ChatLocation(final ChatLocation chatLocation) {
        this.locLongitude = chatLocation.locLongitude;
        this.locLatitude = chatLocation.locLatitude;
        this.locAddress = chatLocation.locAddress;
        this.locTitle = chatLocation.locTitle;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected ChatLocation(Parcel in) {
        // Both coordinates are Doubles, so reading them in the wrong order would not fail; it
        // would silently swap longitude and latitude.
        this.locLongitude = (Double) in.readValue(Double.class.getClassLoader());
        this.locLatitude = (Double) in.readValue(Double.class.getClassLoader());
        this.locAddress = in.readString();
        this.locTitle = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order has to match the reading constructor; any field added here must be read there
        // at the same place. writeValue keeps a null coordinate.
        dest.writeValue(this.locLongitude);
        dest.writeValue(this.locLatitude);
        dest.writeString(this.locAddress);
        dest.writeString(this.locTitle);
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel. It delegates
     * to the reading constructor.
     */
    public static final Creator<ChatLocation> CREATOR = new Creator<ChatLocation>() {
        @Override
        public ChatLocation createFromParcel(Parcel source) {
            return new ChatLocation(source);
        }

        @Override
        public ChatLocation[] newArray(int size) {
            return new ChatLocation[size];
        }
    };

    public Double getLocLongitude() {
        return locLongitude;
    }

    public void setLocLongitude(Double locLongitude) {
        this.locLongitude = locLongitude;
    }

    public Double getLocLatitude() {
        return locLatitude;
    }

    public void setLocLatitude(Double locLatitude) {
        this.locLatitude = locLatitude;
    }

    public String getLocAddress() {
        return locAddress;
    }

    public void setLocAddress(String locAddress) {
        this.locAddress = locAddress;
    }

    public String getLocTitle() {
        return locTitle;
    }

    public void setLocTitle(String locTitle) {
        this.locTitle = locTitle;
    }

    @Override
    public String toString() {
        // Null fields print as the text null. For example, a location without an address shows
        // locAddress='null'.
        return "ChatLocation{" +
                "locLongitude=" + locLongitude +
                ", locLatitude=" + locLatitude +
                ", locAddress='" + locAddress + '\'' +
                ", locTitle='" + locTitle + '\'' +
                '}';
    }
}
