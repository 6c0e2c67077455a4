package ru.weldalix.chat.chatsdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.weldalix.chat.chatsdk.ChatHarness.pumpUntil;

import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ru.weldalix.chat.chatsdk.ChatHarness;
import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.activity.ChatActivity;
import ru.weldalix.chat.chatsdk.ui.videocall.js.JSBridge;

/**
 * The video call from the toolbar against the chat server stand-in. The WebView runs no script
 * here, so the test posts the call page's messages through its bridge as the page's script would.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
    private final ChatHarness harness = new ChatHarness();

    @After
    public void tearDown() {
        harness.close();
    }

    private boolean serverLogged(String line) {
        return harness.server.log().stream().anyMatch(l -> l.contains(line));
    }

    @Test
    public void thePagesOfferReachesTheOperatorWhoseAnswerReachesThePageAndRejectEndsTheCall() throws Exception {
        ChatActivity activity = harness.openConversation("visitor-13");
        View button = activity.getVideoCallButton();
        pumpUntil("video call button", () -> button.getVisibility() == View.VISIBLE);
        button.performClick();

        WebView webView = activity.findViewById(R.id.nchat_video_call_webview);
        ShadowWebView page = shadowOf(webView);
        assertTrue(webView.isShown());
        assertEquals(harness.server.apiHost() + "/visitor/1/online/dialog/1001/call", page.getLastLoadedUrl());
        try (InputStream in = new URL(page.getLastLoadedUrl()).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("deviceHandler"));
        }

        ((JSBridge) page.getJavascriptInterface("deviceHandler"))
                .postMessage("{\"type\":\"offer\",\"sdp\":\"{\\\"type\\\":\\\"offer\\\",\\\"sdp\\\":\\\"v=0 visitor\\\"}\"}");
        // The bridge receives the offer as JSON whose sdp field is itself a JSON string, and the
        // server must log the inner sdp content.
        pumpUntil("offer at the server", () -> serverLogged("CALL conv #1001 offer: "));
        assertTrue(harness.server.log().toString(), serverLogged("\"sdp\":\"v=0 visitor\""));

        harness.server.command("call answer {\"type\":\"answer\",\"sdp\":\"v=0 operator\"}");
        // The operator's answer reaches the page as one onMessage call carrying the type and the
        // answer object.
        pumpUntil("answer on the page", () -> page.getLastEvaluatedJavascript() != null);
        // Gson writes "=" as the JavaScript escape \u003d.
        assertEquals("deviceHandler.onMessage('answer', {\"type\":\"answer\",\"sdp\":\"v\\u003d0 operator\"})",
                page.getLastEvaluatedJavascript());

        harness.server.command("call reject");
        // Reject hides the WebView and loads about:blank in it.
        pumpUntil("call ended", () -> !webView.isShown());
        assertEquals("about:blank", page.getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "tr-rTR")
    public void theOperatorsCandidateReachesThePageUnderATurkishLocale() {
        ChatActivity activity = harness.openConversation("visitor-14");
        View button = activity.getVideoCallButton();
        pumpUntil("video call button", () -> button.getVisibility() == View.VISIBLE);
        button.performClick();

        ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.nchat_video_call_webview));
        harness.server.command("call candidate c1");
        pumpUntil("candidate on the page", () -> page.getLastEvaluatedJavascript() != null);
        assertEquals("deviceHandler.onMessage('candidate', 'c1')", page.getLastEvaluatedJavascript());
    }
}
