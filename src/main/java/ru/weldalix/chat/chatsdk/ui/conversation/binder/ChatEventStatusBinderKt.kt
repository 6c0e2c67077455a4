@file:JvmName("ChatEventStatusBinderKt")

package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

/**
 * Показывает иконку состояния отправки сообщения.
 * Если @param sendingImageDrawable равен null, view не изменяется.
 */
internal fun ImageView.setSendingState(sendingImageDrawable: Drawable?) {
    // With a null drawable neither visibility nor image changes, so a recycled view keeps its
    // previous icon.
    sendingImageDrawable?.let {
        visibility = View.VISIBLE
        setImageDrawable(it)
    }
}
