/*
 * Location message sent by the visitor under type MESSAGE_LOCATION_RESPONSE. Its coordinates start
 * null and its state starts at FETCHING, and all three are filled in through setters. The state,
 * latitude and longitude all join ChatMessage's fields in equals, so each state step or new fix
 * makes the row count as changed.
 */
package ru.weldalix.chat.chatsdk.model.event;

import java.util.Date;
import java.util.Objects;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

/**
 * Местоположение, отправленное посетителем
 */
public class ChatMessageWithLocationResponse extends ChatMessage {

    /**
     * FETCHING while the device looks for a fix, LOADED once it has one, SENT once the server has
     * the location.
     */
    public enum State {
        FETCHING,
        LOADED,
        SENT
    }

    /**
     * Null until set; compared with Objects.equals, so two missing coordinates match.
     */
    private Double latitude;
    private Double longitude;
    private State state = State.FETCHING;

    public ChatMessageWithLocationResponse(Date eventTimestamp, ChatDialogEventDirection direction, String text, boolean isHtml) {
        super(EventType.MESSAGE_LOCATION_RESPONSE, eventTimestamp, direction, text, isHtml);
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        ChatMessageWithLocationResponse that = (ChatMessageWithLocationResponse) o;
        return state == that.state
                && Objects.equals(latitude, that.latitude)
                && Objects.equals(longitude, that.longitude);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
