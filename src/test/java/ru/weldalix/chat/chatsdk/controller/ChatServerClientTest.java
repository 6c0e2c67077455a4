/*
 * Runs the chat controller against the harness's server with no screen, reading the server's log
 * and the controller's state and events. startPrechat starts a normal chat for visitor-1 with an
 * MLK_CONTRACT attribute and waits until the prechat fields are loaded. fillIn sets the question
 * and the required TOPIC, and count and authorizations filter the server log. The tests cover
 * reauthorization after an auth change and a new config, moving to another server's hosts, a
 * missing required field, a refused start that is sent once, and an operator message arriving
 * while one socket stays open.
 */
package ru.weldalix.chat.chatsdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.weldalix.chat.chatsdk.ChatHarness.pumpUntil;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.weldalix.chat.chatsdk.ChatClient;
import chatserver.ChatServer;
import ru.weldalix.chat.chatsdk.ChatHarness;
import ru.weldalix.chat.chatsdk.chatapi.config.Config;
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData;
import ru.weldalix.chat.chatsdk.model.attributes.ChatAttribute;
import ru.weldalix.chat.chatsdk.model.event.ChatEvent;
import ru.weldalix.chat.chatsdk.model.event.ChatMessage;

/** The chat's client code against the chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatServerClientTest {
    private final ChatHarness harness = new ChatHarness();

    @After
    public void tearDown() {
        harness.close();
    }

    private ChatController startPrechat() throws Exception {
        AuthData authData = new AuthData("visitor-1");
        // The extra attribute travels in the AUTHORIZE request, which
        // startUpAuthorizesWithTheAttributesAndReachesPrechat checks.
        authData.put("MLK_CONTRACT", "C-42");
        ChatController controller = ChatClient.get().startNormal(
                RuntimeEnvironment.getApplication(), "token", authData, null, harness.config());
        controller.start();
        pumpUntil("PRECHAT", () -> controller.getChatState() == ChatState.PRECHAT);
        PrechatController prechat = controller.getPrechatController();
        // The state and the loaded fields are waited for separately, and callers need the second
        // wait because field() reads getCurrentFields.
        pumpUntil("prechat fields", prechat::isPrechatLoaded);
        return controller;
    }

    /** The question "Hello" and the required topic. */
    private static void fillIn(PrechatController prechat) {
        prechat.setAttributeValue(new ChatAttribute("#main", "Question"), "Hello");
        // field throws an AssertionError naming the key when the server's form has no TOPIC, so a
        // changed form fails here with a clear message.
        prechat.setAttributeValue(field(prechat, "TOPIC"), "delivery");
    }

    private static ChatAttribute field(PrechatController prechat, String key) {
        for (ChatAttribute attribute : prechat.getCurrentFields()) {
            if (attribute.getKey().equals(key)) {
                return attribute;
            }
        }
        throw new AssertionError("no field " + key);
    }

    private List<String> authorizations() {
        // Uses contains rather than the prefix match in count, so any log line that mentions
        // AUTHORIZE is included.
        return harness.server.log().stream().filter(line -> line.contains("AUTHORIZE")).collect(Collectors.toList());
    }

    @Test
    public void aChangedVisitorIsTheOneAuthorizedAgainAfterANewConfig() throws Exception {
        ChatController controller = startPrechat();
        controller.changeAuthData(new AuthData("visitor-2"));
        // The counts add up across the test: one authorize from startPrechat, a second after
        // changeAuthData and a third after onNewConfig. The third must carry visitor-2, which
        // shows the new config reuses the changed auth data and not the original.
        pumpUntil("the new visitor's authorization", () -> authorizations().size() == 2);
        controller.onNewConfig(RuntimeEnvironment.getApplication(), harness.config());
        pumpUntil("the authorization for the new config", () -> authorizations().size() == 3);
        assertTrue(authorizations().get(2), authorizations().get(2).contains("crmId=visitor-2"));
    }

    @Test
    public void aNewConfigsHostsTakeTheConversation() throws Exception {
        ChatController controller = startPrechat();
        // A second server on free ports. The finally block stops it even when a wait fails, while
        // the harness's own server is stopped by tearDown.
        ChatServer other = ChatServer.start(0, 0);
        try {
            controller.onNewConfig(RuntimeEnvironment.getApplication(), new Config(other.apiHost(), other.wsHost(), 1));
            PrechatController prechat = controller.getPrechatController();
            // Waits for the new server's WELCOME, the loaded fields and the end of loading
            // together, so fillIn works on the new hosts' form and not the first server's.
            pumpUntil("the new hosts' form", () -> other.log().stream().anyMatch(line -> line.contains("WELCOME"))
                    && prechat.isPrechatLoaded() && !controller.isLoading());
            fillIn(prechat);
            prechat.submitPrechat();
            pumpUntil("DIALOG", () -> controller.getChatState() == ChatState.DIALOG);
            // A START line in the other server's log shows that the conversation went to the new
            // hosts.
            assertTrue(other.log().toString(), other.log().stream().anyMatch(line -> line.contains("START conversation")));
        } finally {
            other.stop();
        }
    }

    @Test
    public void startUpAuthorizesWithTheAttributesAndReachesPrechat() throws Exception {
        startPrechat();
        String authorize = harness.server.awaitLog("AUTHORIZE", 1000);
        assertTrue(authorize, authorize.contains("MLK_CONTRACT") && authorize.contains("C-42"));
        assertTrue(harness.server.log().stream().anyMatch(line -> line.contains("WELCOME")));
    }

    @Test
    public void aMissingRequiredFieldComesBackAsThatFieldsErrorAndAFilledFormOpensTheDialog() throws Exception {
        ChatController controller = startPrechat();
        PrechatController prechat = controller.getPrechatController();
        prechat.setAttributeValue(new ChatAttribute("#main", "Question"), "Where is my order?");
        prechat.submitPrechat();
        // Only the question is set, so the server rejects the missing TOPIC. The controller
        // records the error under that key and stays in PRECHAT, so the same form can be submitted
        // again.
        pumpUntil("field error", () -> !prechat.getAttributeValuesErrors().isEmpty());
        assertTrue(prechat.getAttributeValuesErrors().toString(), prechat.getAttributeValuesErrors().containsKey("TOPIC"));
        assertEquals(ChatState.PRECHAT, controller.getChatState());

        prechat.setAttributeValue(field(prechat, "TOPIC"), "delivery");
        prechat.submitPrechat();
        pumpUntil("DIALOG", () -> controller.getChatState() == ChatState.DIALOG);
    }

    @Test
    public void aStartTheServerRefusesIsSentOnce() throws Exception {
        ChatController controller = startPrechat();
        PrechatController prechat = controller.getPrechatController();
        fillIn(prechat);
        // The failure is set after the fields are loaded, so only the submit meets it.
        harness.server.command("fail 503");
        prechat.submitPrechat();
        // Once loading ends, exactly 1 refused start line shows the controller did not repeat the
        // refused request.
        pumpUntil("the refusal reported", () -> !controller.isLoading());
        assertEquals(harness.server.log().toString(), 1, count("REFUSED POST /visitor/online/start"));
    }

    @Test
    public void anOperatorMessageReachesTheVisitorsEvents() throws Exception {
        ChatController controller = startPrechat();
        PrechatController prechat = controller.getPrechatController();
        fillIn(prechat);
        prechat.submitPrechat();
        pumpUntil("DIALOG", () -> controller.getChatState() == ChatState.DIALOG);
        // the operator answers once the conversation's first events have come, as a person does
        pumpUntil("the visitor's message", () -> hasMessage(controller, "Hello"));

        harness.server.command("text Your order is on its way");
        pumpUntil("operator message", () -> hasMessage(controller, "Your order is on its way"));
        // the prechat's socket was replaced by the conversation's, not kept beside it
        pumpUntil("one socket", () -> count("SOCKET visitor #101 connected") - count("SOCKET visitor #101 disconnected") == 1);
    }

    private long count(String line) {
        // Matches by prefix, so a line counts only when it starts with the given text.
        return harness.server.log().stream().filter(entry -> entry.startsWith(line)).count();
    }

    private static boolean hasMessage(ChatController controller, String text) {
        // Scans every event the controller holds, so a message matches wherever it sits in the
        // chat and whoever sent it.
        for (ChatEvent event : controller.getChatEvents()) {
            if (event instanceof ChatMessage && text.equals(((ChatMessage) event).getText())) {
                return true;
            }
        }
        return false;
    }
}
