package ru.weldalix.chat.chatsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;
import ru.weldalix.chat.chatsdk.chatapi.config.Config;

/**
 * The chat server stand-in started in-process on free ports, and the main looper turned while the
 * client talks to it over real sockets.
 */
public class ChatHarness {
    public final ChatServer server;

    public ChatHarness() {
        try {
            server = ChatServer.start(0, 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public Config config() {
        return new Config(server.apiHost(), server.wsHost(), 1);
    }

    /** Turns the main looper until the condition holds; fails after ten seconds. */
    public static void pumpUntil(String what, BooleanSupplier condition) {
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
        if (client.getChatController() != null) {
            client.getChatController().preDestroy();
        }
        client.kill(true);
        server.stop();
    }
}
