/*
 * Checks that chat events turn into broadcasts the app's receiver shows as toasts. A visitor's own
 * message is broadcast with the CHAT_NEW_MESSAGE action but gives no toast, while an operator
 * message and a headless chat's start, rate request and resolve each give one. Each test starts a
 * chat through the ChatClient singleton against the harness's server and moves it from prechat to
 * dialog with startDialog. It then sends server commands and pumps the main looper until the
 * matching toast appears; tearDown closes the harness.
 */
package ru.evrevex.mlk_mm;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static ru.weldalix.chat.chatsdk.ChatHarness.pumpUntil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.weldalix.chat.chatsdk.ChatClient;
import ru.weldalix.chat.chatsdk.ChatHarness;
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData;
import ru.weldalix.chat.chatsdk.controller.ChatController;
import ru.weldalix.chat.chatsdk.controller.ChatState;
import ru.weldalix.chat.chatsdk.controller.PrechatController;
import ru.weldalix.chat.chatsdk.controller.broadcast.data.ExtraChatMessage;
import ru.weldalix.chat.chatsdk.model.attributes.ChatAttribute;

/** The chat's news reach the app's WeldalixReceiver as broadcasts, which it shows as toasts. */
@RunWith(RobolectricTestRunner.class)
public class WeldalixReceiverTest {
    private final ChatHarness harness = new ChatHarness();

    @After
    public void tearDown() {
        harness.close();
    }

    /** A conversation started from the prechat form with the question "Hello". */
    private ChatController startDialog(ChatController controller) {
        controller.start();
        // Waits for the PRECHAT state and then, separately, for the loaded fields, because the
        // fields read below come from the loaded form.
        pumpUntil("PRECHAT", () -> controller.getChatState() == ChatState.PRECHAT);
        PrechatController prechat = controller.getPrechatController();
        pumpUntil("prechat fields", prechat::isPrechatLoaded);
        prechat.setAttributeValue(new ChatAttribute("#main", "Question"), "Hello");
        // TOPIC is filled only when the server's form offers it; the server rejects a start
        // without it, and then DIALOG would never be reached.
        for (ChatAttribute attribute : prechat.getCurrentFields()) {
            if (attribute.getKey().equals("TOPIC")) prechat.setAttributeValue(attribute, "other");
        }
        prechat.submitPrechat();
        pumpUntil("DIALOG", () -> controller.getChatState() == ChatState.DIALOG);
        return controller;
    }

    private static boolean toastShown(String text) {
        return ShadowToast.showedToast(text);
    }

    @Test
    public void anOperatorMessageForTheVisitorShowsAsAToastAndTheVisitorsOwnDoesNot() {
        startDialog(ChatClient.get().startNormal(
                RuntimeEnvironment.getApplication(), "token", new AuthData("visitor-12"), null, harness.config()));
        // Waiting for the visitor's own broadcast first proves the receiver has already handled
        // "Hello". The later assertFalse therefore checks a delivered message, not one still on
        // its way.
        pumpUntil("the visitor's message broadcast", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .stream().anyMatch(intent -> "ru.evrevex.mlk_mm.action.CHAT_NEW_MESSAGE".equals(intent.getAction())
                        && "Hello".equals(((ExtraChatMessage) intent.getParcelableExtra("EXTRA_MESSAGE")).getText())));

        harness.server.command("text Your order is on its way");
        pumpUntil("toast", () -> toastShown("Your order is on its way"));
        assertFalse(toastShown("Hello"));
    }

    @Test
    public void aHeadlessChatsStartRateRequestAndResolveEachGiveTheirBroadcast() {
        startDialog(ChatClient.get().startHeadless(
                RuntimeEnvironment.getApplication(), "token", new AuthData("visitor-12"), null, harness.config()));
        // Each server command is sent only after the previous toast has shown, so start, rate
        // request and finish are observed in that order.
        pumpUntil("start toast", () -> toastShown("Начат новый чат [1001]"));
        harness.server.command("rate");
        pumpUntil("rate request toast", () -> toastShown("Чат [1001] запрашивает оценку"));
        harness.server.command("resolve");
        pumpUntil("finish toast", () -> toastShown("Чат [1001] завершен"));
    }
}
