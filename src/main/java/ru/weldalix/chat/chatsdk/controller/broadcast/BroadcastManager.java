/*
 * Turns chat activity into broadcasts scoped to the host app. A dialog start becomes one intent
 * carrying an ExtraChatConversation, and a batch of dialog events becomes one intent per new
 * event. handleEvents stores the creation time of the last event it sent in private
 * SharedPreferences, so later calls skip anything at or before that time. Every intent goes
 * through sendIntent, which builds the action and the required receiver permission from the
 * package name.
 */
package ru.weldalix.chat.chatsdk.controller.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent;
import ru.weldalix.chat.chatsdk.controller.ChatController;
import ru.weldalix.chat.chatsdk.controller.broadcast.data.ExtraChatConversation;
import ru.weldalix.chat.chatsdk.controller.broadcast.data.ExtraChatMessage;

public class BroadcastManager {

    private ChatController chatController;
    private Context context;

    public BroadcastManager(ChatController chatController, Context context) {
        this.chatController = chatController;
        this.context = context;
    }

    public void handleStartDialog(long conversationId) {
        Intent intent = new Intent();

        // Uses the id-only constructor, so the receiver gets a null account id, a null robot flag
        // and a message count of 0.
        intent.putExtra(context.getString(R.string.nchat_intent_extra_conversation), new ExtraChatConversation(conversationId));

        sendIntent(intent, R.string.nchat_intent_chat_started);
    }

    public void handleEvents(List<ChatDialogEvent> events) {
        SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.nchat_sp_broadcast_file), Context.MODE_PRIVATE);

        // Returns -1 before anything has been sent, so on the first run every event with a
        // non-negative timestamp passes the filter.
        long lastEventTimestamp = sp.getLong(context.getString(R.string.nchat_sp_last_send_event_timestamp_key), -1);

        // Stays null when no event is sent, which skips the preferences write at the end.
        Long lastFilteredEventTimestamp = null;
        for (ChatDialogEvent ev : events) {
            // фильтрация событий, которые уже были разосланы
            if (ev.getCreationTimestamp().getTime() <= lastEventTimestamp) {
                // The comparison is less-or-equal, so an event in the same millisecond as the
                // stored one is dropped too: with 1000 stored, events at 1000 or earlier are
                // skipped and one at 1001 is sent.
                continue;
            }

            // формирование интента по типу события
            Intent intent = new Intent();
            int actionResource;
            // Message-type events carry an ExtraChatMessage built from the event. Other types
            // carry conversation info instead.
            if (ev.getType().isMessageEventType()) {
                actionResource = R.string.nchat_intent_chat_new_message;
                intent.putExtra(context.getString(R.string.nchat_intent_extra_message), new ExtraChatMessage(ev));
            } else {
                switch (ev.getType()) {
                    case RATE_REQUEST:
                        actionResource = R.string.nchat_intent_chat_rate_request;
                        break;
                    case RESOLVE:
                        actionResource = R.string.nchat_intent_chat_finished;
                        break;
                    default:
                        // Other non-message types are neither sent nor recorded, because this
                        // continue also skips the timestamp update below.
                        continue;
                }
                // The robot flag and message count come from the controller's state at send time,
                // not from the event, and the cast narrows the long count to an int.
                ExtraChatConversation conversation = new ExtraChatConversation(ev.getConversationId(), ev.getAccountId(), chatController.isRobot(), (int) chatController.getTextMessageCount());
                intent.putExtra(context.getString(R.string.nchat_intent_extra_conversation), conversation);
            }

            // новый момент актуальности события
            lastFilteredEventTimestamp = ev.getCreationTimestamp().getTime();
            // рассылка события
            sendIntent(intent, actionResource);
        }

        // сохраняем время отправки последнего события
        if (lastFilteredEventTimestamp != null) {
            // The stored value is the last sent event in list order, so it equals the newest time
            // only when events arrive sorted by creation time.
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(context.getString(R.string.nchat_sp_last_send_event_timestamp_key), lastFilteredEventTimestamp);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }
    }

    private void sendIntent(Intent intent, int action) {
        // The action becomes package name + ".action." + the resource string, and only receivers
        // holding the package's CHAT_BROADCAST permission get it.
        String permission = context.getPackageName() + ".permission.CHAT_BROADCAST";
        String actionString = context.getPackageName() + ".action.";
        intent.setAction(actionString + context.getString(action));
        context.sendBroadcast(intent, permission);
    }

}
