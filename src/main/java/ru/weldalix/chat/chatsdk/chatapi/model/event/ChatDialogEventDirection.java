package ru.weldalix.chat.chatsdk.chatapi.model.event;

/**
 * Направление события в диалоге. The ordinal is parcelled (ExtraChatMessage) and is part of the
 * conversation view types, so keep the order of the constants.
 */
public enum ChatDialogEventDirection {
    TO_VISITOR, // от оператора или робота посетителю
    FROM_VISITOR, // от посетителя
    /**
     * Also what GsonConfig reads for a direction it doesn't know.
     */
    NONE // служебное событие без направления
}
