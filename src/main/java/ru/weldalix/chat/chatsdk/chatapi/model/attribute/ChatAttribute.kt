/*
 * Serializable attribute definition whose type defaults to STRING when not given.
 */
package ru.weldalix.chat.chatsdk.chatapi.model.attribute

import java.io.Serializable

data class ChatAttribute(
    var id: Long = 0,
    var key: String? = null,
    var type: ChatAttributeType = ChatAttributeType.STRING,
    var title: String? = null
) : Serializable
