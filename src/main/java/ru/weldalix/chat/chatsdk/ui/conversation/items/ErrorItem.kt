/*
 * Stores the latest chat error and exposes its message, plus whether there is a non-empty message
 * to show.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.items

import android.text.TextUtils
import ru.weldalix.chat.chatsdk.model.errors.ChatError

internal class ErrorItem {

    private var error: ChatError? = null

    /**
     * False when no error is set, or when its message is null or empty.
     */
    val isShowErrorMessage: Boolean
        get() = error != null && !TextUtils.isEmpty(error?.message)

    val errorMessage: String?
        get() = error?.message

    fun setErrorMessage(error: ChatError?) {
        this.error = error
    }
}
