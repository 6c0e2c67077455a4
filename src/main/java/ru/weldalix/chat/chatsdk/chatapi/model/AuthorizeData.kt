/*
 * Holds a customer id and a visitor id, both as Int values.
 */
package ru.weldalix.chat.chatsdk.chatapi.model

data class AuthorizeData(val customerId: Int, val visitorId: Int)
