/*
 * Picks a message's delivery icon from its timestamps and shows it in an ImageView. The three
 * icons are read from the given context's theme attributes once, when the binder is built, and the
 * same drawables are reused for every bind.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.util.ext.getDrawableFromAttrsOrError

internal class ChatEventStatusBinder(context: Context) {

    private val pendingDrawable =
        TypedValue().getDrawableFromAttrsOrError(context, R.attr.nchat_message_pending_marker)
    private val readDrawable =
        TypedValue().getDrawableFromAttrsOrError(context, R.attr.nchat_message_read_marker)
    private val deliveredDrawable =
        TypedValue().getDrawableFromAttrsOrError(context, R.attr.nchat_message_delivered_marker)

    fun bind(chatEvent: ChatEvent, statusImageView: ImageView) {
        val isRead = chatEvent.readTimestamp != null
        // A read message also counts as delivered, so read wins. With read set and deliver null
        // the icon is read; with read null and deliver set it is delivered; with both null it is
        // pending.
        val isDelivered = chatEvent.deliverTimestamp != null || isRead
        if (!isDelivered) {
            statusImageView.setSendingState(pendingDrawable)
        } else {
            val drawable = if (isRead) readDrawable else deliveredDrawable
            statusImageView.setSendingState(drawable)
        }
    }
}

/**
 * Показывает иконку состояния отправки сообщения.
 * Если @param sendingImageDrawable равен null, view не изменяется.
 */
internal fun ImageView.setSendingState(sendingImageDrawable: Drawable?) {
    sendingImageDrawable?.let {
        visibility = View.VISIBLE
        setImageDrawable(it)
    }
}
