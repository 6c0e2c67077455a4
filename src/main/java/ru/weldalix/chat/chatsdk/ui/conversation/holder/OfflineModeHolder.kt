/*
 * Holds the row view for an offline-mode message and looks up its text view once, when the holder
 * is built.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.holder

import android.view.View
import android.widget.TextView
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.ui.BaseHolder

internal class OfflineModeHolder(
    view: View,
) : BaseHolder(view) {

    val offlineMessage: TextView = view.findViewById(R.id.offline_mode_message)
}
