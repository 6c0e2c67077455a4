/*
 * Gson model of a message posted from the page, holding a type, optional log text and an optional
 * SDP. It has no setters, so its fields are filled only by deserialisation.
 */
package ru.weldalix.chat.chatsdk.ui.videocall.js;

import com.google.gson.annotations.SerializedName;

public final class JSMessageItem {

    @SerializedName("type")
    private JSMessageType type;
    @SerializedName("log")
    private String log;
    @SerializedName("sdp")
    private String sdp;

    public JSMessageType getType() {
        return type;
    }

    public String getLog() {
        return log;
    }

    public String getSdp() {
        return sdp;
    }

    @Override
    public String toString() {
        return "JSMessageItem {" +
                "type=" + type +
                ", log='" + log + '\'' +
                ", sdp='" + sdp + '\'' +
                '}';
    }

    /**
     * The SerializedName values are the wire names Gson uses for type. JSMessageImpl instead
     * lowercases constant names, which matches these only for single-word constants like ANSWER.
     */
    public enum JSMessageType {
        @SerializedName("answer")
        ANSWER,

        @SerializedName("candidate")
        CANDIDATE,

        @SerializedName("fullscreen")
        FULL_SCREEN_MODE,

        @SerializedName("halfscreen")
        HALF_SCREEN_MODE,

        @SerializedName("offer")
        OFFER,

        @SerializedName("log")
        LOG,

        @SerializedName("reject")
        REJECT,

        @SerializedName("hangup")
        HANGUP,

        @SerializedName("refresh")
        REFRESH,

        @SerializedName("microphone")
        MICROPHONE,

        @SerializedName("camera")
        CAMERA
    }
}
