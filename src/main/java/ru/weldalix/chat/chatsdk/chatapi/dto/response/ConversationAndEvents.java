/*
 * An immutable pairing of a conversation with its events response. Both are set once in the
 * constructor and read back through the two getters.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.response;

import ru.weldalix.chat.chatsdk.chatapi.model.ChatConversation;

/**
 * A history conversation together with its events.
 */
public class ConversationAndEvents {
    private final ChatConversation conversation;
    private final ChatDialogEventsResponse events;

    /**
     * Neither argument is checked, so either may be null.
     */
    public ConversationAndEvents(ChatConversation conversation, ChatDialogEventsResponse events) {
        this.conversation = conversation;
        this.events = events;
    }

    public ChatConversation getConversation() {
        return conversation;
    }

    public ChatDialogEventsResponse getEvents() {
        return events;
    }
}
