package ru.weldalix.chat.chatsdk.ui.common

/**
 * Тип блокировки витрины.
 */
internal sealed class ShowcaseBlockedType {
    /** Нет активных блокировок */
    object None : ShowcaseBlockedType()

    /** Блокировка с необязательным сообщением */
    class Blocked(val blockedMessage: String? = null) : ShowcaseBlockedType()

    /** Блокировка из-за активной сессии */
    object ActiveSessionBlocked : ShowcaseBlockedType()
}
