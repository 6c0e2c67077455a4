/*
 * Sorts a failed API response into a ChatApiError kind. Connectivity is checked first, so a device
 * that is offline always yields NetworkError whatever code came back.
 */
package ru.weldalix.chat.chatsdk.util.ext

import android.content.Context

import ru.weldalix.chat.chatsdk.chatapi.ChatApi
import ru.weldalix.chat.chatsdk.model.errors.ChatApiError
import ru.weldalix.chat.chatsdk.util.Utils

fun ChatApi.ErrorResponse.getTypeOfErrorByCode(context: Context): ChatApiError= when {
    Utils.isOnline(context) -> {
        // For example, 404 gives ClientError(404, error), 503 gives ServerError, and 302 gives
        // UnknownError.
        when (val code = this.code) {
            null -> ChatApiError.UnknownError(Exception("Error response code returned null"))
            in 400..499 -> ChatApiError.ClientError(code, this.error)
            in 500..599 -> ChatApiError.ServerError(code, this.error)
            else -> ChatApiError.UnknownError(Exception("Error response code returned ${this.code}. Unknown code"))
        }
    }
    else -> {
            ChatApiError.NetworkError
    }
}
