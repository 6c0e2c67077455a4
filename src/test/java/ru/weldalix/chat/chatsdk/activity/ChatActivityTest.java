package ru.weldalix.chat.chatsdk.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.weldalix.chat.chatsdk.ChatHarness.pumpUntil;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.weldalix.chat.chatsdk.ChatHarness;
import ru.weldalix.chat.chatsdk.Screen;
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private final ChatHarness harness = new ChatHarness();

    @After
    public void tearDown() {
        harness.close();
    }

    @Test
    public void aChatOpenedThroughStartShowsThePrechatForm() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ChatActivity.start(host, new AuthData("visitor-2"), harness.config(), "token", "push-1");
        Intent intent = shadowOf(host).getNextStartedActivity();
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();

        pumpUntil("prechat form", () -> Screen.text(activity).contains("Тема обращения"));
        String screen = Screen.text(activity);
        assertTrue(screen, screen.contains("Email") && screen.contains("Телефон"));
    }
}
