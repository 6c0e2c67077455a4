package ru.weldalix.chat.chatsdk.ui.conversation.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItem
import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerView
import ru.weldalix.chat.chatsdk.ui.BaseHolder

/**
 * Holder for a voice record row: its player widget is bound to one play list item at a time.
 */
class RecordHolder(
    view: View,
    private val player: PlayerView,
    val messageTimestamp: TextView,
    val statusImageView: ImageView,
) : BaseHolder(view) {

    private var boundItem: PlayListItem? = null

    fun bind(item: PlayListItem) {
        // Remembered so unbind can release exactly the item bound here.
        boundItem = item
        item.onBind(player)
    }

    /**
     * The item is unbound only while this holder's player is still its view; a recycled player
     * may already have been taken over by another item.
     */
    fun unbind() {
        boundItem?.let {
            if (it.boundView === player) {
                it.onUnbind()
            }
        }
        // Cleared even when the item was not unbound, so a second unbind does nothing.
        boundItem = null
    }
}
