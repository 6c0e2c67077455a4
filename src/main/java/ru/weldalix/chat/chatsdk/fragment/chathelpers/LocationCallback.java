package ru.weldalix.chat.chatsdk.fragment.chathelpers;

/**
 * Tells the screen that no location could be got for a location message.
 */
public interface LocationCallback {
    /**
     * Carries no reason for the failure; the screen only learns that there is no location.
     */
    void onFailure();
}
