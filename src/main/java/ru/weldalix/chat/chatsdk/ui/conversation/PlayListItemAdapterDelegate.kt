/*
 * Creates and binds list rows for recorded audio chat messages. onCreateViewHolder inflates the
 * record layout and wires its control, progress and time views into a player. onBindViewHolder
 * gives a playlist item to that holder and fills in its delivery icon and timestamp, and
 * onViewRecycled unbinds it. The status binder is passed in and may be shared, while each delegate
 * owns its own timestamp binder.
 */
package ru.weldalix.chat.chatsdk.ui.conversation

import android.view.LayoutInflater
import android.view.ViewGroup
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItem
import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerViewDefault
import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.model.event.ChatRecord
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatEventStatusBinder
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatMessageTimestampBinder
import ru.weldalix.chat.chatsdk.ui.conversation.holder.RecordHolder

internal class PlayListItemAdapterDelegate(private val statusBinder: ChatEventStatusBinder) {

    private val messageTimestampBinder = ChatMessageTimestampBinder()

    fun onCreateViewHolder(parent: ViewGroup): RecordHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.nchat_item_chat_record, parent, false)
        return RecordHolder(
            view = view,
            player = PlayerViewDefault(
                view.findViewById(R.id.control_buttons_container),
                view.findViewById(R.id.play_progress),
                view.findViewById(R.id.play_time)
            ),
            messageTimestamp = view.findViewById(R.id.message_timestamp),
            statusImageView = view.findViewById(R.id.message_status)
        )
    }

    fun onBindViewHolder(
        chatRecord: ChatRecord,
        item: PlayListItem,
        viewHolder: RecordHolder,
    ) {
        viewHolder.bind(item)
        // The record must be a ChatEvent; any other ChatRecord makes this cast throw
        // ClassCastException.
        val chatEvent = chatRecord as ChatEvent
        statusBinder.bind(chatEvent, viewHolder.statusImageView)
        messageTimestampBinder.bind(
            viewHolder.messageTimestamp.context,
            chatEvent,
            viewHolder.messageTimestamp
        )
    }

    /**
     * Counterpart to onBindViewHolder: calls unbind on the holder that bind was called on there.
     */
    fun onViewRecycled(viewHolder: RecordHolder) {
        viewHolder.unbind()
    }
}
