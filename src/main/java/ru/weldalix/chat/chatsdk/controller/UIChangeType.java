/*
 * Enumerates six kinds of chat UI change, ending with ALL.
 */
package ru.weldalix.chat.chatsdk.controller;

public enum UIChangeType {
    DIALOG,
    BUTTONS,
    STATE,
    ERROR,
    OFFLINE_MODE,
    ALL
}
