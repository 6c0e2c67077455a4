/*
 * isShowOfflineModeMessage is true only for a non-null, non-empty message.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.items

internal class OfflineModeItem {

    var offlineModeMessage: String? = null

    val isShowOfflineModeMessage: Boolean
        get() = !offlineModeMessage.isNullOrEmpty()
}
