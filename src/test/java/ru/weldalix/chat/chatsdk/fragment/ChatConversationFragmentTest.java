/*
 * Exercises the conversation screen as the app opens it. It covers connection state through socket
 * drops, server errors and kept failed sends, pending messages replaced by the server's copy,
 * delivered and read markers, typing, history paging, phrase suggestions, a distinct row for each
 * event kind, back handling, and input blocked by a button message. Each test opens a conversation
 * through PrechatFragmentTest.openConversation, drives the harness's server with console commands,
 * and checks the screen or the server log, waiting with PrechatFragmentTest.pump. Helpers search
 * shown text views recursively and match RecyclerView rows. Others read a row's status marker
 * colour and count messages in the adapter's list or in the controller's events.
 */
package ru.weldalix.chat.chatsdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.weldalix.chat.chatsdk.fragment.PrechatFragmentTest.openConversation;
import static ru.weldalix.chat.chatsdk.fragment.PrechatFragmentTest.pump;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.weldalix.chat.chatsdk.ChatClient;
import ru.weldalix.chat.chatsdk.ChatHarness;
import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.Screen;
import ru.weldalix.chat.chatsdk.activity.ChatActivity;
import ru.weldalix.chat.chatsdk.chatapi.config.RetrofitConfig;
import ru.weldalix.chat.chatsdk.controller.WebSocketController;
import ru.weldalix.chat.chatsdk.model.event.ChatDate;
import ru.weldalix.chat.chatsdk.model.event.ChatEvent;
import ru.weldalix.chat.chatsdk.model.event.ChatMessage;
import ru.weldalix.chat.chatsdk.ui.ChatMenu;
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationAdapter;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.DateHolder;

/** The conversation screen as the app opens it, against the chat server stand-in and its console. */
@RunWith(RobolectricTestRunner.class)
public class ChatConversationFragmentTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own harness, which
     * tearDown closes.
     */
    private final ChatHarness harness = new ChatHarness();

    @After
    public void tearDown() {
        harness.close();
    }

    private static void type(ChatActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.input_text)).setText(text);
    }

    private static void send(ChatActivity activity, String text) {
        type(activity, text);
        activity.findViewById(R.id.send).performClick();
    }

    /** The shown text view with exactly this text, or null. */
    private static TextView find(View view, String text) {
        // A hidden view prunes its whole subtree, since isShown is false under any hidden parent;
        // the search is depth-first in child order and returns the first exact match.
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The conversation row showing the text, or null. */
    private static View row(ChatActivity activity, String text) {
        // Only laid-out children are searched, so a message scrolled out of view is not found;
        // scrollTo brings such rows in first.
        RecyclerView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    private static boolean marker(ChatActivity activity, String text, int color) {
        View row = row(activity, text);
        if (row == null) return false;
        ImageView status = row.findViewById(R.id.message_status);
        // The marker's fill colour is compared with the resource colour, and a hidden marker
        // counts as no match; a drawable that is not a GradientDrawable throws ClassCastException.
        return status.isShown() && ((GradientDrawable) status.getDrawable()).getColor().getDefaultColor()
                == ContextCompat.getColor(activity, color);
    }

    private static ConversationAdapter adapter(ChatActivity activity) {
        return (ConversationAdapter) ((RecyclerView) activity.findViewById(R.id.list)).getAdapter();
    }

    private static long count(ChatActivity activity, String text) {
        // This counts wrappers in the adapter's current list whose item is a message with this
        // exact text, so a message listed twice counts twice.
        return adapter(activity).getCurrentList().stream().filter(w -> w.item instanceof ChatMessage
                && text.equals(((ChatMessage) w.item).getText())).count();
    }

    /** The controller's events with the text, shown or not. */
    private static long events(String text) {
        // This counts in the controller's event list rather than the adapter, so it checks the
        // model apart from what is displayed.
        return ChatClient.get().getChatController().getChatEvents().stream()
                .filter(e -> e instanceof ChatMessage && text.equals(((ChatMessage) e).getText())).count();
    }

    /** Scrolls the conversation to the row of this kind and returns it once it shows the text. */
    private static View scrollTo(ChatActivity activity, ChatEvent.EventType kind, String text) {
        RecyclerView list = activity.findViewById(R.id.list);
        pump(text, () -> {
            // Every position of this kind is scrolled to in turn, so the last one ends up laid
            // out; the pass repeats on each pump round until a row shows the text.
            for (int i = 0; i < adapter(activity).getItemCount(); i++) {
                Object item = adapter(activity).getCurrentList().get(i).item;
                if (item instanceof ChatEvent && ((ChatEvent) item).getType() == kind) list.scrollToPosition(i);
            }
            return row(activity, text) != null;
        });
        return row(activity, text);
    }

    /** Turns the looper until the server has heard nothing new for a second. */
    private void settle() {
        // seen[0] holds the last log size and seen[1] the number of rounds in a row without
        // change; sizes 5, 5, 5 give counts 0, 1, 2, and ten unchanged rounds end the wait.
        int[] seen = {-1, 0};
        pump("quiet", () -> {
            int size = harness.server.log().size();
            seen[1] = size == seen[0] ? seen[1] + 1 : 0;
            seen[0] = size;
            return seen[1] >= 10;
        });
    }

    private int logged(String text) {
        return (int) harness.server.log().stream().filter(l -> l.contains(text)).count();
    }

    @Test
    public void theConnectionStateShowsWhileTheSocketReconnects() {
        ChatActivity activity = openConversation(harness, "visitor-1", "Hello");
        View state = activity.findViewById(R.id.connection_state);
        // The state view hides once connected, shows the disconnected and then the connecting text
        // after the drop, and hides again on reconnect.
        pump("connected", () -> !state.isShown());

        harness.server.command("drop");
        pump("disconnected", () -> state.isShown() && find(state, "Нет соединения с сервером") != null);
        pump("connecting", () -> find(state, "Соединение…") != null);
        pump("connected again", () -> !state.isShown());
        // The log counts connects for visitor #101, and the reconnect after the drop pushes the
        // count above two.
        assertTrue(logged("SOCKET visitor #101 connected") > 2);
    }

    @Test
    public void aSocketClosedWhileItWaitsToReconnectStaysClosed() {
        ChatActivity activity = openConversation(harness, "visitor-1b", "Hello");
        View state = activity.findViewById(R.id.connection_state);
        pump("connected", () -> !state.isShown());
        harness.server.command("drop");
        pump("disconnected", () -> find(state, "Нет соединения с сервером") != null);
        // The socket is closed during the reconnect wait; five seconds of looper time let any
        // scheduled reconnect fire, and the state must still be NONE.
        ChatClient.get().getChatController().closeWebSocket();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(WebSocketController.WebSocketState.NONE, ChatClient.get().getChatController().getState());
    }

    @Test
    public void serverErrorsShowAsTheCodeShowsThemAndAFailedSendIsKept() {
        ChatActivity activity = openConversation(harness, "visitor-2", "Hello");
        // With 503 the send fails, so the message keeps its pending marker and the input keeps its
        // text for another try.
        harness.server.command("fail 503");
        send(activity, "Will it fail?");
        pump("503", () -> Screen.text(activity).contains("Сервис временно недоступен"));
        assertTrue(marker(activity, "Will it fail?", R.color.nchat_marker_pending));
        assertEquals("Will it fail?", ((EditText) activity.findViewById(R.id.input_text)).getText().toString());

        // A 403 while the operator's text is pushed shows a different error, and after "fail off"
        // that error must clear without any user action.
        harness.server.command("fail 403");
        harness.server.command("text Are you there?");
        pump("403", () -> Screen.text(activity).contains("Нет связи с сервером"));
        harness.server.command("fail off");
        pump("error hidden", () -> !Screen.text(activity).contains("Нет связи с сервером"));
    }

    @Test
    public void aFirstMessageAfterTheEndThatTheServerRefusesIsReportedAndKept() {
        ChatActivity activity = openConversation(harness, "visitor-2c", "Hello");
        // After resolve the next message starts over after the end, and a refused send there must
        // still be reported with its text kept.
        harness.server.command("resolve");
        pump("finished", () -> Screen.text(activity).contains("Диалог завершён"));
        harness.server.command("fail 503");
        send(activity, "One more question");
        pump("503", () -> Screen.text(activity).contains("Сервис временно недоступен"));
        assertEquals("One more question", ((EditText) activity.findViewById(R.id.input_text)).getText().toString());
    }

    @Test
    public void aSentMessageIsPendingUntilTheServersCopyReplacesItOnce() {
        ChatActivity activity = openConversation(harness, "visitor-3", "Hello");
        synchronized (harness.server) { // the server answers nothing meanwhile
            // The send and the events request both start while the lock is held, so on release the
            // server's copy can arrive by two paths; the asserts below require that it replaced
            // the pending message once.
            send(activity, "Second question");
            pump("pending", () -> marker(activity, "Second question", R.color.nchat_marker_pending));
            harness.server.command("text Reply"); // its notice makes the client ask for new events too
            // The wait ends when OkHttp's dispatcher has a running call to a path ending in /data,
            // so the events request is in flight before the lock is released.
            pump("events asked for", () -> RetrofitConfig.getClient(activity).dispatcher().runningCalls().stream()
                    .anyMatch(call -> call.request().url().encodedPath().endsWith("/data")));
        }
        pump("sent", () -> marker(activity, "Second question", R.color.nchat_marker_delivered)
                && Screen.text(activity).contains("Reply"));
        // One copy in the adapter and one in the controller: the pending message and the server's
        // copy never both remain.
        assertEquals(1, count(activity, "Second question"));
        assertEquals(1, events("Second question"));
    }

    @Test
    public void messagesAreMarkedDeliveredAndReadAndTheVisitorsMarkersFollowTheServer() {
        ChatActivity activity = openConversation(harness, "visitor-4", "Hello");
        pump("delivered", () -> marker(activity, "Hello", R.color.nchat_marker_delivered));

        harness.server.command("text Hi, how can I help?");
        pump("read", () -> marker(activity, "Hello", R.color.nchat_marker_read));
        // The server must log event #2 of conversation #1001 exactly once as delivered and once as
        // read.
        pump("marked at the server", () -> logged("DELIVERED conv #1001 up to event #2") == 1
                && logged("READ conv #1001 up to event #2") == 1);
    }

    @Test
    public void operatorMessagesTypingAndNamesReachTheScreenAndTheVisitorsTypingTheServer() {
        ChatActivity activity = openConversation(harness, "visitor-5", "Hello");
        int typing = logged("the visitor is typing");
        // Exactly one more typing line is expected at the server after this keystroke.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // a new typing window
        type(activity, "Are");
        pump("visitor typing", () -> logged("the visitor is typing") == typing + 1);

        // assign puts the operator's name in the toolbar, typing shows the typing text there, and
        // a text message must hide the typing indicator.
        harness.server.command("assign");
        pump("operator name", () -> find(activity.findViewById(R.id.chat_toolbar), "Анна") != null);
        harness.server.command("typing");
        pump("operator typing", () -> find(activity.findViewById(R.id.chat_toolbar), "Оператор печатает…") != null);
        harness.server.command("text We are looking into it");
        pump("operator message", () -> row(activity, "We are looking into it") != null
                && !activity.findViewById(R.id.operator_is_typing).isShown());
    }

    @Test
    public void scrollingToTheTopOfAnEarlierConversationLoadsThePreviousPage() {
        // The test is opened without a first message, so the prechat form appears for
        // visitor-history, whose server holds an earlier conversation.
        ChatActivity activity = harness.open("visitor-history");
        pump("prechat form", () -> activity.findViewById(R.id.attributes_view) != null
                && Screen.text(activity).contains("Ваш вопрос"));
        // the first history page, asked for with the form, has come before the new conversation exists
        // (after it, that page would be the new conversation)
        pump("the first history page", () -> events("Рады помочь! Хорошего дня.") > 0);
        ((EditText) PrechatFragmentTest.field(activity, "#main").getInputView()).setText("New question");
        activity.findViewById(R.id.submit_prechat).performClick();
        pump("yesterday's conversation", () -> activity.findViewById(R.id.list) != null
                && count(activity, "Рады помочь! Хорошего дня.") == 1 && count(activity, "New question") == 1);

        RecyclerView list = activity.findViewById(R.id.list);
        // Scrolling to the top on each round asks for the earlier page; the wait ends when its
        // first question appears exactly once, so a duplicated page fails.
        pump("the page before", () -> {
            list.scrollToPosition(0);
            return count(activity, "Как подключить интернет?") == 1;
        });
        pump("shown", () -> row(activity, "Как подключить интернет?") != null);
        long dates = adapter(activity).getCurrentList().stream().filter(w -> w.item instanceof ChatDate).count();
        assertEquals(2, dates); // before yesterday's and today's conversations
        assertTrue(Screen.text(activity).contains("Диалог завершён"));
        pump("a date row", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
                // A date row counts only once its holder has bound a non-empty date text.
                if (holder instanceof DateHolder && ((DateHolder) holder).dateText.length() > 0) return true;
            }
            return false;
        });
    }

    @Test
    public void typingMoreThanThreeCharactersShowsTheServersPhrasesAndATapSendsOne() {
        ChatActivity activity = openConversation(harness, "visitor-6", "Hello");
        RecyclerView suggestions = activity.findViewById(R.id.suggestions);
        // Three characters must show no phrases, and the fourth brings the server's suggestions.
        type(activity, "инт");
        pump("no phrases for three characters", () -> !suggestions.isShown());
        type(activity, "инте");
        pump("phrases", () -> suggestions.isShown() && find(suggestions, "Как оплатить интернет?") != null);
        assertNotNull(find(suggestions, "Не работает интернет"));

        ((View) find(suggestions, "Как оплатить интернет?").getParent()).performClick();
        // Tapping the phrase's row must send it once as TEXT and show it in the list.
        pump("sent", () -> logged("TEXT: Как оплатить интернет?") == 1
                && row(activity, "Как оплатить интернет?") != null);
    }

    @Test
    public void eachMessageKindShowsInItsOwnRow() {
        ChatActivity activity = openConversation(harness, "visitor-7", "Hello");
        // Each command makes the server send one event kind, and the wait is on the button of the
        // last one.
        for (String command : new String[]{"assign", "system Тестовое системное сообщение", "handling", "route",
                "details Тариф | Подробности тарифа", "tooltip Что такое роутер? | Устройство для сети", "buttons Всё понятно? | yes=Да | no=Нет"}) {
            harness.server.command(command);
        }
        pump("buttons", () -> find(activity.findViewById(R.id.list), "Да") != null);

        RecyclerView list = activity.findViewById(R.id.list);
        find(list, "Да").performClick();
        // Picking a button logs SELECTION_ANSWER with its label and key, and the other button must
        // leave the list.
        pump("answer", () -> logged("SELECTION_ANSWER: Да [button yes]") == 1 && find(list, "Нет") == null);
        harness.server.command("resolve");
        // Each row text maps to the kind of its event; Map.of rejects duplicate keys, so the eight
        // texts must all differ.
        Map<String, ChatEvent.EventType> rows = Map.of("Оператор подключился к диалогу", ChatEvent.EventType.ASSIGN,
                "Тестовое системное сообщение", ChatEvent.EventType.SYSTEM, "Диалог передан оператору", ChatEvent.EventType.AGENT_HANDLING,
                "Диалог передан другому оператору", ChatEvent.EventType.ROUTING, "Диалог завершён", ChatEvent.EventType.RESOLVE,
                "Тариф", ChatEvent.EventType.MESSAGE_DETAILS, "Что такое роутер?", ChatEvent.EventType.MESSAGE_TOOLTIP,
                "Всё понятно?", ChatEvent.EventType.MESSAGE_BUTTONS);
        Set<Integer> rowTypes = new HashSet<>();
        for (Map.Entry<String, ChatEvent.EventType> kind : rows.entrySet()) {
            rowTypes.add(list.getChildViewHolder(scrollTo(activity, kind.getValue(), kind.getKey())).getItemViewType());
        }
        // Eight distinct view types mean every kind is drawn by a row layout of its own.
        assertEquals(rows.size(), rowTypes.size());

        scrollTo(activity, ChatEvent.EventType.MESSAGE_DETAILS, "Тариф");
        // The tap waits until the server log has stopped growing, so it lands once updates have
        // settled.
        settle();
        find(list, "Подробнее").performClick();
        // Expanding shows the details and a hide label, and hiding removes the details again.
        pump("expanded", () -> find(list, "Подробности тарифа") != null && find(list, "Скрыть") != null);
        find(list, "Скрыть").performClick();
        pump("hidden", () -> find(list, "Подробности тарифа") == null);

        scrollTo(activity, ChatEvent.EventType.MESSAGE_TOOLTIP, "Что такое роутер?");
        find(list, "Что такое роутер?").performClick();
        pump("tooltip", () -> {
            // The tooltip is a PopupWindow recorded on the application, and its content view is a
            // TextView holding the tooltip text.
            PopupWindow tooltip = shadowOf(activity.getApplication()).getLatestPopupWindow();
            return tooltip != null && tooltip.isShowing()
                    && "Устройство для сети".equals(((TextView) tooltip.getContentView()).getText().toString());
        });
    }

    private static void pressBack(ChatActivity activity) {
        // A full press is sent, down then up, as a hardware back key delivers it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backClosesTheAttachMenuAndThenGoesBackOnce() {
        ChatActivity activity = openConversation(harness, "visitor-1", "Hello");
        int[] backs = {0};
        // The dispatcher runs the most recently added enabled callback first; the first press is
        // expected to close the menu without reaching this counter, and the second to reach it
        // once.
        activity.getOnBackPressedDispatcher().addCallback(activity, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backs[0]++;
            }
        });
        ChatMenu menu = activity.findViewById(R.id.chat_menu);
        activity.findViewById(R.id.attach).performClick();
        pump("menu", menu::menuIsVisible);
        pressBack(activity);
        pump("menu closed", () -> !menu.menuIsVisible());
        assertEquals(0, backs[0]);

        pressBack(activity);
        assertEquals(1, backs[0]);
    }

    @Test
    public void anOperatorMessageThatAsksForItBlocksTheInputUntilAnswered() {
        ChatActivity activity = openConversation(harness, "visitor-8", "Hello");
        View sendButton = activity.findViewById(R.id.send);
        // "buttons!" sends a button message that must block input, so send and attach stay hidden
        // even with text typed.
        harness.server.command("buttons! Выберите тариф | a=Базовый | b=Максимум");
        pump("buttons", () -> find(activity.findViewById(R.id.list), "Базовый") != null);
        type(activity, "Can I type?");
        pump("blocked", () -> !sendButton.isShown() && activity.findViewById(R.id.attach).getVisibility() != View.VISIBLE);

        find(activity.findViewById(R.id.list), "Базовый").performClick();
        // The answer is logged with the button's key, after which typed text must show send and
        // attach again.
        pump("answered", () -> logged("[button a]") == 1);
        type(activity, "Now?");
        pump("unblocked", () -> sendButton.isShown() && activity.findViewById(R.id.attach).isShown());
    }
}
