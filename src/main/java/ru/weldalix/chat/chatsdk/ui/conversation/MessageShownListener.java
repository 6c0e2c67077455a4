package ru.weldalix.chat.chatsdk.ui.conversation;

import ru.weldalix.chat.chatsdk.model.event.ChatEvent;

/**
 * Told each time a chat event row is bound, so possibly more than once for the same event.
 */
public interface MessageShownListener {
    /**
     * Implementations must cope with repeated calls for the same event, as rows are rebound.
     */
    void onMessageShown(ChatEvent chatEvent);
}
