package ru.weldalix.chat.chatsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;
import ru.weldalix.chat.chatsdk.activity.ChatActivity;
import ru.weldalix.chat.chatsdk.chatapi.config.Config;
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData;
import ru.weldalix.chat.chatsdk.controller.PrechatController;
import ru.weldalix.chat.chatsdk.model.attributes.ChatAttribute;

/**
 * The chat server stand-in started in-process on free ports, and the main looper turned while the
 * client talks to it over real sockets.
 */
public class ChatHarness {
    public final ChatServer server;
    /** The last chat screen opened, to pause or resume it. */
    public ActivityController<ChatActivity> screen;

    public ChatHarness() {
        try {
            // Port 0 lets the system pick free ports, so harnesses in parallel or back-to-back
            // suites never collide.
            server = ChatServer.start(0, 0);
        } catch (IOException e) {
            // Rethrown unchecked, so test classes can create the harness in a field initializer.
            throw new IllegalStateException(e);
        }
    }

    public Config config() {
        // Showcase 1, the same one open(visitor) uses.
        return new Config(server.apiHost(), server.wsHost(), 1);
    }

    /** Opens showcase 1's chat screen as the app does: ChatActivity.start from the host's activity. */
    public ChatActivity open(String visitor) {
        return open(visitor, 1);
    }

    public ChatActivity open(String visitor, long showcaseId) {
        // A plain Activity stands as the host. ChatActivity.start only records its intent on the
        // host's shadow, and the chat screen is built from that intent.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Config config = new Config(server.apiHost(), server.wsHost(), showcaseId);
        ChatActivity.start(host, new AuthData(visitor), config, "token", "push-1");
        Intent intent = shadowOf(host).getNextStartedActivity();
        screen = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        return screen.get();
    }

    /** Opens the chat and starts its conversation with "Hello" through the prechat form's controller, as the form does. */
    public ChatActivity openConversation(String visitor) {
        ChatActivity activity = open(visitor);
        // The form's text shows that prechat has loaded, so the controller's fields include TOPIC.
        pumpUntil("prechat form", () -> Screen.text(activity).contains("Тема обращения"));
        PrechatController prechat = ChatClient.get().getChatController().getPrechatController();
        prechat.setAttributeValue(new ChatAttribute("#main", "Question"), "Hello");
        for (ChatAttribute attribute : prechat.getCurrentFields()) {
            if (attribute.getKey().equals("TOPIC")) {
                prechat.setAttributeValue(attribute, "other");
            }
        }
        prechat.submitPrechat();
        // "Hello" on screen marks the conversation as started and shown.
        pumpUntil("conversation", () -> Screen.text(activity).contains("Hello"));
        return activity;
    }

    /** Turns the main looper until the condition holds; fails after ten seconds. */
    public static void pumpUntil(String what, BooleanSupplier condition) {
        // An already-true condition returns after a single idle. The deadline is checked after the
        // condition, so a final check always happens. The 20 ms sleep lets the socket threads
        // deliver.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Ends the chat the test started, so the next test's start makes a new controller. */
    public void close() {
        ChatClient client = ChatClient.get();
        // A test may have already killed the client itself, and then there is no controller left
        // to destroy.
        if (client.getChatController() != null) {
            client.getChatController().preDestroy();
        }
        client.kill(true);
        server.stop();
    }
}
