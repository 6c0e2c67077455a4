/*
 * Immutable holder for the values of one video-call request: candidate, sdp, sdpMid, sdpMLineIndex
 * and type, all kept as strings.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.request;

public class ChatVideoCallRequest {
    private final String candidate;
    private final String sdp;
    private final String sdpMid;
    private final String sdpMLineIndex;
    private final String type;

    /**
     * In the argument order, type comes second, before sdp, unlike the field order, so callers
     * must pass values in this order.
     */
    public ChatVideoCallRequest(String candidate, String type, String sdp, String sdpMid, String sdpMLineIndex) {
        this.candidate = candidate;
        this.sdp = sdp;
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.type = type;
    }

    public String getCandidate() {
        return candidate;
    }

    public String getSdp() {
        return sdp;
    }

    public String getSdpMid() {
        return sdpMid;
    }

    public String getSdpMLineIndex() {
        return sdpMLineIndex;
    }
    public String getType() {
        return type;
    }
}
