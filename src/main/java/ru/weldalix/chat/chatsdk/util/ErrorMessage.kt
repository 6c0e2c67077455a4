package ru.weldalix.chat.chatsdk.util

import android.content.Context
import android.widget.Toast

/**
 * Shows an error text to the user.
 */
object ErrorMessage {
    fun show(context: Context, message: String) {
        // Long duration; the calling thread needs a Looper, normally the main one.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
