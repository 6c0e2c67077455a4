/*
 * Creates and fills chat rows that show the offline-mode text. newViewHolder inflates the row
 * layout into an OfflineModeHolder, and bindViewHolder copies the item's message into that
 * holder's text view.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.ui.BaseBinder
import ru.weldalix.chat.chatsdk.ui.conversation.holder.OfflineModeHolder
import ru.weldalix.chat.chatsdk.ui.conversation.items.OfflineModeItem

internal class ChatOfflineModeBinder(activity: Activity) :
    BaseBinder<OfflineModeHolder, OfflineModeItem>(activity) {

    override fun newViewHolder(parent: ViewGroup?): OfflineModeHolder {
        // A null parent throws here.
        val layoutInflater = LayoutInflater.from(parent!!.context)
        val view =
            layoutInflater.inflate(R.layout.nchat_item_chat_event_offline_mode, parent, false)
        return OfflineModeHolder(view)
    }

    override fun bindViewHolder(
        holder: OfflineModeHolder?,
        item: OfflineModeItem?,
        position: Int,
    ) {
        // Holder and item must be non-null or this throws; the message is copied as is, without
        // checking isShowOfflineModeMessage.
        holder!!.offlineMessage.text = item!!.offlineModeMessage
    }
}
