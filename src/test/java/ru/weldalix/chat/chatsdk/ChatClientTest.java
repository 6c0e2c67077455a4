/*
 * Exercises ChatClient's singleton lifecycle and auth updates against the harness's server. One
 * test shows that a headless start's controller is reused by a later startNormal, outlives
 * kill(false) and is released only by kill(true). The other shows that setNewAuthData makes the
 * running chat authorize again with the new crmId.
 */
package ru.weldalix.chat.chatsdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static ru.weldalix.chat.chatsdk.ChatHarness.pumpUntil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.weldalix.chat.chatsdk.chatapi.model.AuthData;
import ru.weldalix.chat.chatsdk.controller.ChatController;
import ru.weldalix.chat.chatsdk.controller.ChatState;
import ru.weldalix.chat.chatsdk.service.ChatService;

/** ChatClient's API for a host app. */
@RunWith(RobolectricTestRunner.class)
public class ChatClientTest {
    private final ChatHarness harness = new ChatHarness();

    @After
    public void tearDown() {
        harness.close();
    }

    @Test
    public void aHeadlessStartSurvivesKillWithoutForce() {
        ChatClient client = ChatClient.get();
        ChatController controller = client.startHeadless(
                RuntimeEnvironment.getApplication(), "token", new AuthData("visitor-12"), null, harness.config());
        // While a controller exists, startNormal returns that same one, even with null auth, so
        // the headless start is not replaced.
        assertSame(controller, client.startNormal(RuntimeEnvironment.getApplication(), "token", null, null, harness.config()));

        // A kill without force leaves the headless controller in place, and it can still be
        // started and reach PRECHAT afterwards.
        client.kill(false);
        assertSame(controller, client.getChatController());
        controller.start();
        pumpUntil("PRECHAT", () -> controller.getChatState() == ChatState.PRECHAT);

        // With force the client drops the controller, but the controller still has to be
        // destroyed, which preDestroy does here.
        client.kill(true);
        assertNull(client.getChatController());
        controller.preDestroy();
    }

    @Test
    public void newAuthDataReachesTheServerThroughAFreshAuthorize() {
        ChatClient client = ChatClient.get();
        ChatController controller = client.startNormal(
                RuntimeEnvironment.getApplication(), "token", new AuthData("visitor-12"), null, harness.config());
        controller.start();
        pumpUntil("PRECHAT", () -> controller.getChatState() == ChatState.PRECHAT);
        // The start enqueued ChatService's work; Robolectric runs no jobs, so the service is
        // created here as the system would create it.
        Robolectric.buildService(ChatService.class).create();

        client.setNewAuthData(new AuthData("visitor-12-new"));
        // The new AUTHORIZE line is found by its crmId. The first authorize for visitor-12 is also
        // in the log, so matching on AUTHORIZE alone would pass too early.
        pumpUntil("new authorize", () -> harness.server.log().stream()
                .anyMatch(line -> line.startsWith("AUTHORIZE") && line.contains("crmId=visitor-12-new")));
    }
}
