package ru.weldalix.chat.chatsdk.model.event;

/**
 * A visitor event shown before the server has confirmed it. The guid is the user-generated uid
 * the server event will carry, which is how the two are matched.
 */
public interface FakeEvent {
    /**
     * Must equal the uid carried by the server event that confirms it.
     */
    String getGuid();

    String getText();

    long getConversationId();

    void setFailed(boolean failed);
}
