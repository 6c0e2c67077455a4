/*
 * Turns API-layer errors into user-facing ChatError values. Network and server failures get fixed
 * localized strings from resources, while client and unknown errors pass on the error's own
 * message.
 */
package ru.weldalix.chat.chatsdk.util.ext

import android.content.Context

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.model.errors.ChatApiError
import ru.weldalix.chat.chatsdk.model.errors.ChatError
import ru.weldalix.chat.chatsdk.model.errors.ConnectionError
import ru.weldalix.chat.chatsdk.model.errors.ServerError
import ru.weldalix.chat.chatsdk.model.errors.UnknownError

/**
 * With no else branch, a new ChatApiError subtype must be handled here before this compiles. A
 * null throwable message is passed through to UnknownError unchanged.
 */
fun ChatApiError.toChatError(context: Context): ChatError = when (this) {
    is ChatApiError.NetworkError -> ConnectionError(context.getString(R.string.nchat_connection_state_disconnected))
    is ChatApiError.ServerError -> ServerError(context.getString(R.string.nchat_error_service_unavailable))
    is ChatApiError.ClientError -> UnknownError(this.errorMessage)
    is ChatApiError.UnknownError -> UnknownError(this.throwable.message)
}
