package ru.weldalix.chat.chatsdk.util;

/**
 * A listener called with no arguments.
 */
public interface ActionListenerFunction {
    /**
     * Carries no data; implementations keep any state they need themselves.
     */
    void onAction();
}
