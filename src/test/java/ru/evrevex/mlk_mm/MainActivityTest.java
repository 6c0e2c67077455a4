/*
 * Drives MainActivity's support chat method channel as the Dart side would, then follows the
 * started ChatActivity to its prechat form and checks that the visitor's arguments reach the
 * server's AUTHORIZE request. The constructor binds a ChatServer to the fixed ports 8090 and 8091
 * before the test runs, because the app's resources point at those ports. tearDown destroys the
 * chat controller, kills the ChatClient singleton with force and stops the server, so the ports
 * and the client are free for the next test.
 */
package ru.evrevex.mlk_mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.weldalix.chat.chatsdk.ChatHarness.pumpUntil;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import chatserver.ChatServer;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import ru.weldalix.chat.chatsdk.ChatClient;
import ru.weldalix.chat.chatsdk.Screen;
import ru.weldalix.chat.chatsdk.activity.ChatActivity;

/** The Flutter side's OpenWeldalix call opens the support chat against the server the app's resources name. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ChatServer server;

    public MainActivityTest() throws Exception {
        // the app's nchat_api_host and nchat_ws_host: the stand-in's default ports, once another
        // suite run alongside has let them go
        long end = System.currentTimeMillis() + 60_000;
        // Retries every 200 ms while the ports are still bound, so a run that starts just after
        // another suite's server still gets them. After 60 seconds the last IOException is
        // rethrown and the test class cannot be constructed.
        ChatServer started = null;
        while (started == null) {
            try {
                started = ChatServer.start(8090, 8091);
            } catch (IOException taken) {
                if (System.currentTimeMillis() > end) throw taken;
                Thread.sleep(200);
            }
        }
        server = started;
    }

    @After
    public void tearDown() {
        // preDestroy must come before kill(true), because a forced kill makes getChatController
        // return null, and calling preDestroy on that would throw.
        ChatClient.get().getChatController().preDestroy();
        ChatClient.get().kill(true);
        server.stop();
    }

    @Test
    public void openWeldalixOpensTheChatWithTheServersPrechatFields() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> answers = new ArrayList<>();
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                answers.add("success " + value);
            }

            @Override
            public void error(String code, String message, Object details) {
                answers.add("error " + code);
            }

            @Override
            public void notImplemented() {
                answers.add("not implemented");
            }
        };
        Map<String, String> arguments = new HashMap<>();
        arguments.put("MLK_LOGIN", "ivanov");
        arguments.put("MLK_CONTRACT", "C-1001");
        arguments.put("MLK_FIO", "Ivanov Ivan");
        arguments.put("PUSH_ID", "push-7");
        String channel = "ru.evrevex.mlk_mm/support_chat";
        // OpenChat goes first, and the assertion below expects it to answer notImplemented. Only
        // OpenWeldalix is expected to succeed, with the value ActivityStarted.
        main.getFlutterEngine().getDartExecutor().invokeMethod(channel, new MethodCall("OpenChat", arguments), result);
        main.getFlutterEngine().getDartExecutor().invokeMethod(channel, new MethodCall("OpenWeldalix", arguments), result);
        assertEquals(List.of("not implemented", "success ActivityStarted"), answers);

        // Robolectric only records the intent MainActivity started, so the test builds
        // ChatActivity from that intent itself to make the chat actually run.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        pumpUntil("prechat form", () -> Screen.text(chat).contains("Тема обращения"));
        assertTrue(Screen.text(chat).contains("Ivanov Ivan"));
        // The AUTHORIZE log line carries the arguments as KEY=value pairs, so both the contract
        // and the name passed above must appear in it.
        String authorize = server.awaitLog("AUTHORIZE", 1000);
        assertTrue(authorize, authorize.contains("MLK_CONTRACT=C-1001") && authorize.contains("MLK_FIO=Ivanov Ivan"));
    }
}
