/*
 * Opens ChatActivity through the harness the way a host app does and checks what the screen shows.
 * When the server answers, the screen shows the prechat form with its fields. After the server is
 * told to fail with 503, the screen shows the error text instead.
 */
package ru.weldalix.chat.chatsdk.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.weldalix.chat.chatsdk.ChatHarness.pumpUntil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.weldalix.chat.chatsdk.ChatClient;
import ru.weldalix.chat.chatsdk.ChatHarness;
import ru.weldalix.chat.chatsdk.Screen;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private final ChatHarness harness = new ChatHarness();

    @After
    public void tearDown() {
        harness.close();
    }

    @Test
    public void aChatOpenedThroughStartShowsThePrechatForm() {
        ChatActivity activity = harness.open("visitor-2");
        pumpUntil("prechat form", () -> Screen.text(activity).contains("Тема обращения"));
        String screen = Screen.text(activity);
        assertTrue(screen, screen.contains("Email") && screen.contains("Телефон"));
    }

    @Test
    public void aChatOpenedWhileTheServerFailsShowsTheError() {
        // The failure is set before the screen opens, so the first requests meet it. The test then
        // checks that the error also ended the controller's loading state.
        harness.server.command("fail 503");
        ChatActivity activity = harness.open("visitor-2b");
        pumpUntil("error text", () -> Screen.text(activity).contains("Сервис временно недоступен"));
        assertFalse(ChatClient.get().getChatController().isLoading());
    }
}
