package ru.weldalix.chat.chatsdk.controller;

import java.io.Serializable;

/**
 * Состояние чата
 */
public enum ChatState implements Serializable {
    /**
     * The enum is Serializable, so renaming or reordering constants can break states that were
     * saved earlier.
     */
    NONE, // Начальное состояние, не требует отображения UI
    ERROR, // Ошибка при коннекте к серверу
    PRECHAT, // Отображение формы захвата информации от пользователя. Путь через /welcome/ + /online/start/
    DIALOG, // Отображение чата и общение с оператором
    OFFLINE // Чат в оффлайн режиме, форма недоступна
}
