package ru.weldalix.chat.chatsdk.ui.conversation;

/**
 * Told when the "share location" button of a location request message is tapped.
 */
public interface LocationShareClickListener {
    /**
     * Takes no arguments, so the request message itself is not passed.
     */
    void onLocationShareClicked();
}
