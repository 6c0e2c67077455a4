/*
 * Turns chat SDK broadcasts into toasts. onReceive matches the intent action against four chat
 * actions, reads the message or conversation parcelable extra, and builds a long toast; any other
 * action yields no toast.
 */
package ru.evrevex.mlk_mm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection
import ru.weldalix.chat.chatsdk.controller.broadcast.data.ExtraChatConversation
import ru.weldalix.chat.chatsdk.controller.broadcast.data.ExtraChatMessage

class WeldalixReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val toast: Toast? =  when (intent?.action) {
            "ru.evrevex.mlk_mm.action.CHAT_NEW_MESSAGE" -> {
                val message: ExtraChatMessage? = intent.getParcelableExtra("EXTRA_MESSAGE")
                // показываем только сообщения, адресованные посетителю
                if (message?.direction === ChatDialogEventDirection.TO_VISITOR) {
                    Toast.makeText(context, message?.text, Toast.LENGTH_LONG)
                } else {
                    null
                }
            }
            "ru.evrevex.mlk_mm.action.CHAT_STARTED" -> {
                val conversation: ExtraChatConversation? = intent.getParcelableExtra("EXTRA_CONVERSATION")
                // If the conversation extra is missing, the safe call yields null and string
                // concatenation puts the text "null" between the brackets; the same holds for the
                // two branches below.
                Toast.makeText(context, "Начат новый чат ["+conversation?.id+"]", Toast.LENGTH_LONG)
            }
            "ru.evrevex.mlk_mm.action.CHAT_FINISHED" -> {
                val conversation: ExtraChatConversation? = intent.getParcelableExtra("EXTRA_CONVERSATION")
                Toast.makeText(context, "Чат ["+conversation?.id+"] завершен", Toast.LENGTH_LONG)
            }
            "ru.evrevex.mlk_mm.action.CHAT_RATE_REQUEST" -> {
                val conversation: ExtraChatConversation? = intent.getParcelableExtra("EXTRA_CONVERSATION")
                Toast.makeText(context, "Чат ["+conversation?.id+"] запрашивает оценку", Toast.LENGTH_LONG)
            }
            else -> null
        }
        // The single show call covers whichever branch built a toast; the null results from
        // filtered messages and unmatched actions skip it.
        toast?.show()
    }
}
