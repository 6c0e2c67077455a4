package ru.weldalix.chat.chatsdk.model.event;

/**
 * A video call signal (answer, candidate, microphone, camera) as the socket sends it; the
 * details are the signal's value: the answer's and candidate's JSON, or "true"/"false".
 */
public class ChatVideoCallEvent {

    /**
     * Null until filled in; this class has no constructor or setter for it.
     */
    private String details;

    public String getDetails() {
        return details;
    }
}
