package ru.weldalix.chat.chatsdk.chatapi.model.showcase

import java.io.Serializable

/**
 * Поле витрины чата
 *
 * @property id идентификатор поля витрины
 * @property title заголовок поля витрины
 * @property showcaseId идентификатор витрины чата, к которой относится поле
 * @property isRequired является ли поле обязательным
 */
data class ChatShowcaseField(
    var id: Long = 0,
    var title: String? = null,
    var showcaseId: Long = 0,
    var isRequired: Boolean = false,
) : Serializable
