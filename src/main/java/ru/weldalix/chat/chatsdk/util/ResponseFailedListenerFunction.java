package ru.weldalix.chat.chatsdk.util;

import ru.weldalix.chat.chatsdk.model.errors.ChatError;

/**
 * Called when a request fails, with the error to show.
 */
public interface ResponseFailedListenerFunction {
    /**
     * The error is what the user is to be shown for this failure.
     */
    void onFailed(ChatError error);
}
