package ru.weldalix.chat.chatsdk.model.event;

/**
 * A video call signal (answer, candidate, microphone, camera) as the socket sends it; the
 * controller keeps the last one and reads none of its fields.
 */
public class ChatVideoCallEvent {
}
