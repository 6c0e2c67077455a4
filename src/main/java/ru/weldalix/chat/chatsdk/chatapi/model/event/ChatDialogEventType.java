package ru.weldalix.chat.chatsdk.chatapi.model.event;

import java.util.Arrays;
import java.util.Collection;

/**
 * Типы событий в диалоге
 */
public enum ChatDialogEventType {

    TEXT, // сообщение
    ATTACH, // вложение
    ASSIGN, // назначение на аккаунт
    ROUTING, // переназначение на аккаунт
    AGENT_HANDLING, // переключение на оператора
    OFFLINE,
    RESOLVE, // разговор закрыт
    RATE_REQUEST, // запрос на оценку
    RATE_RESPONSE, // ответ на оценку
    SELECTION, // выбор
    SELECTION_ANSWER, // ответ на выбор
    INPUT_REQUEST,
    QUEUE_TIMEOUT, // время ожидания в очереди истекло
    ATTRIBUTE_EXTRACTION,
    EXTERNAL_ROUTE,
    SYSTEM, // системный ивент
    CHAT_SYSTEM,
    VOICE_MESSAGE, // голосовое сообщение
    UNKNOWN;

    /**
     * Wider than isMessageEventType(): this list also holds RATE_REQUEST and RATE_RESPONSE, so the
     * two checks disagree for rating events.
     */
    static public final Collection<ChatDialogEventType> MESSAGE_TYPES = Arrays.asList(TEXT, ATTACH, RATE_REQUEST, RATE_RESPONSE, SELECTION, SELECTION_ANSWER, INPUT_REQUEST);

    /**
     * OFFLINE and RESOLVE count as routing events next to ASSIGN and ROUTING; AGENT_HANDLING and
     * EXTERNAL_ROUTE do not.
     */
    public boolean isRoutingEventType() {
        switch (this) {
            case ASSIGN:
            case ROUTING:
            case RESOLVE:
            case OFFLINE:
                return true;
            default:
                return false;
        }
    }

    public boolean isMessageEventType() {
        switch (this) {
            case TEXT:
            case ATTACH:
            case SELECTION:
            case SELECTION_ANSWER:
            case INPUT_REQUEST:
                return true;
            default:
                return false;
        }
    }

    public boolean isText() {
        return this.equals(TEXT);
    }
}
