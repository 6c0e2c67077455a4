/*
 * Wraps a single AuthorizeData value under the authData property.
 */
package ru.weldalix.chat.chatsdk.chatapi.model

data class AuthorizeUserResponse (val authData: AuthorizeData)
