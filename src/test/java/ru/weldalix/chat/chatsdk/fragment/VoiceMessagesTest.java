/*
 * Robolectric tests of recording, sending and playing voice messages on the chat screen, run
 * against the harness's server. The Microphone shadow makes every stopped recording leave a small
 * file, so uploads have content to count. Tests open the chat, fill in the prechat form through
 * its controller, and drive the record button with Finger touch events. Because the Choreographer
 * is paused, time moves only through hold and until, which step the main looper in 16 ms frames.
 * Results are checked in the server log, the controller's event list, the screen text and the
 * ShadowMediaPlayer instances gathered by a create listener.
 */
package ru.weldalix.chat.chatsdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.weldalix.chat.chatsdk.ChatHarness.pumpUntil;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.weldalix.chat.chatsdk.ChatClient;
import ru.weldalix.chat.chatsdk.ChatHarness;
import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.Screen;
import ru.weldalix.chat.chatsdk.activity.ChatActivity;
import ru.weldalix.chat.chatsdk.controller.PrechatController;
import ru.weldalix.chat.chatsdk.controller.WebSocketController;
import ru.weldalix.chat.chatsdk.model.attributes.ChatAttribute;
import ru.weldalix.chat.chatsdk.model.event.ChatEvent;
import ru.weldalix.chat.chatsdk.model.event.ChatRecord;

/**
 * The shadow is registered for the whole class, so every MediaRecorder created in these tests
 * writes its file on stop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceMessagesTest.Microphone.class)
public class VoiceMessagesTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own harness, and
     * tearDown closes it.
     */
    private final ChatHarness harness = new ChatHarness();

    /** Robolectric's recorder writes nothing; this one leaves a few bytes in the output file on stop. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // Robolectric's own stop handling runs first; the bytes are written only after it
            // returns.
            super.stop();
            // getOutputPath is the path the code under test passed to the recorder, so the file
            // lands exactly where that code will look for it.
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                // There are twelve bytes here; the upload assertions match "12 bytes", and the
                // playback test expects a 12-byte downloaded file.
                out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '});
            } catch (IOException e) {
                // stop() cannot declare IOException, so a failed write is rethrown unchecked to
                // whatever code stopped the recorder.
                throw new IllegalStateException(e);
            }
        }
    }

    @Before
    public void setUp() {
        // The record button's hold timer keeps ticking once a recording has started, so frames run
        // only as the test moves the clock on (hold, until), or the looper would never be idle.
        ShadowChoreographer.setPaused(true);
    }

    /** Like ChatHarness.pumpUntil, but moving the clock on, so frames (and layout) happen too. */
    private static void until(String what, BooleanSupplier condition) {
        // Each poll first moves the clock: hold(20) takes two 16 ms steps (32 ms), and only then
        // is the condition checked.
        pumpUntil(what, () -> {
            hold(20);
            return condition.getAsBoolean();
        });
    }

    @After
    public void tearDown() {
        harness.close();
    }

    /** Opens the chat screen as the app does (with the microphone allowed). */
    private ChatActivity open(String visitor) {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted on the application's shadow before the screen opens, so the
        // screen finds it already granted when recording starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return harness.open(visitor);
    }

    private ChatActivity openConversation(String visitor) {
        ChatActivity activity = open(visitor);
        // Waits for a label of the prechat form, which shows that the form is on screen.
        until("prechat form", () -> Screen.text(activity).contains("Тема обращения"));
        PrechatController prechat = ChatClient.get().getChatController().getPrechatController();
        // The form is filled through PrechatController rather than its views; TOPIC is set only if
        // the current fields include it.
        prechat.setAttributeValue(new ChatAttribute("#main", "Question"), "Hello");
        for (ChatAttribute attribute : prechat.getCurrentFields()) {
            if (attribute.getKey().equals("TOPIC")) prechat.setAttributeValue(attribute, "other");
        }
        prechat.submitPrechat();
        // isShown requires the view and all of its ancestors to be visible, so the container must
        // actually be on screen.
        until("record button", () -> {
            View button = activity.findViewById(R.id.record_button_container);
            return button != null && button.isShown();
        });
        // hold(100) runs seven 16 ms frames (112 ms), giving layout more time before a Finger
        // reads the button's position.
        hold(100);
        return activity;
    }

    /** A finger on the record button: DOWN, then MOVEs by (dx, dy), then UP, through the input view. */
    private static final class Finger {
        /**
         * Every event goes to the input view, not to the record button, so it is handled by
         * whatever touch handling the input view and its children use.
         */
        final View inputView;
        /**
         * The field is set when the Finger is constructed, so DOWN and all later events share one
         * gesture down time.
         */
        final long downTime = SystemClock.uptimeMillis();
        float x, y;

        Finger(Activity activity) {
            inputView = activity.findViewById(R.id.input_view);
            View button = activity.findViewById(R.id.record_button);
            int[] in = new int[2], at = new int[2];
            inputView.getLocationInWindow(in);
            button.getLocationInWindow(at);
            // Converts the button's centre from window coordinates into the input view's
            // coordinates. For example, a button at window (300, 1800) that is 80×80 px, inside an
            // input view at (0, 1700), gives (340, 140).
            x = at[0] - in[0] + button.getWidth() / 2f;
            y = at[1] - in[1] + button.getHeight() / 2f;
            send(MotionEvent.ACTION_DOWN);
        }

        void move(float dx, float dy) {
            x += dx;
            y += dy;
            send(MotionEvent.ACTION_MOVE);
        }

        void up() {
            send(MotionEvent.ACTION_UP);
        }

        private void send(int action) {
            // Meta state is 0; the event is recycled once dispatch returns, and hold(20) then lets
            // the UI react before the next event.
            MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
            inputView.dispatchTouchEvent(event);
            event.recycle();
            hold(20);
        }
    }

    /** Moves the clock on frame by frame (one long jump would skip the animation frames). */
    private static void hold(long millis) {
        // Time advances in 16 ms frames and is rounded up to a whole frame: hold(1800) takes 113
        // steps, which is 1808 ms. hold(0) does nothing.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private String serverLog() {
        // Lines are joined with newlines, so the assertions need the (?s) flag for their patterns
        // to span lines.
        return String.join("\n", harness.server.log());
    }

    /** Holds the record button past its start timeout, records for the given time and lets go. */
    private static void record(Activity activity, long millis) {
        Finger finger = new Finger(activity);
        // For example, record(activity, 1500) holds for 1800 ms (1808 ms on the clock). The
        // server's duration check accepts any value from 1000 to 1999 ms.
        hold(300 + millis);
        finger.up();
    }

    /**
     * Only rows the RecyclerView currently has as children are searched, so a record row scrolled
     * off screen is not found. If there is no list, the result is null.
     */
    private static View recordRow(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.play_progress) != null) return row;
        }
        return null;
    }

    @Test
    public void aRecordedMessageReachesTheServerAsAVoiceMessageAndShowsAsARecordRow() {
        ChatActivity activity = openConversation("visitor-9a");
        record(activity, 1500);

        // The event list must not be empty by now; an empty list would make get(size - 1) throw.
        until("the server's record row", () -> {
            List<ChatEvent> events = ChatClient.get().getChatController().getChatEvents();
            ChatEvent last = events.get(events.size() - 1);
            return last instanceof ChatRecord && !last.isPendingMessage()
                    && Screen.text(activity).contains("0:00 / 0:01");
        });
        // The pattern requires a VOICE_MESSAGE line that names an .aac file of 12 bytes (the
        // Microphone's output) with type audio/aac, and a duration from 1000 to 1999 ms.
        assertTrue(serverLog(), serverLog().matches("(?s).*VOICE_MESSAGE.*\\[file #\\d+ .*\\.aac, 12 bytes, audio/aac\\] \\[1\\d{3} ms\\].*"));
        List<ChatEvent> events = ChatClient.get().getChatController().getChatEvents();
        ChatRecord row = (ChatRecord) events.get(events.size() - 1);
        assertNotNull(row.getFakeRecordId()); // it took the pending record's place
        assertNotNull(row.getSourceFile());
        // the theme's start vibration
        assertEquals(50, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void aVoiceMessageTheServerRefusesLeavesTheInputOpen() {
        ChatActivity activity = openConversation("visitor-9f");
        // Tells the server to answer calls whose path contains voicemessage with HTTP 503 until it
        // is told otherwise.
        harness.server.command("fail 503 voicemessage");
        record(activity, 1500);
        // Waits for the screen to show the server's refusal message.
        until("the refusal", () -> Screen.text(activity).contains("Сервис временно недоступен"));
        // After a refused upload, the input must stay usable rather than blocked.
        assertFalse(ChatClient.get().getChatController().getInputController().isInputBlocked());
    }

    @Test
    public void aRecordingInProgressWhenTheScreenPausesBecomesTheAttachedRecord() {
        ChatActivity activity = openConversation("visitor-9e");
        // The Finger is never lifted, so the recording is still running when the screen pauses.
        new Finger(activity);
        hold(1800);
        harness.screen.pause();
        hold(500);
        harness.screen.resume();
        until("the attached record", () -> activity.findViewById(R.id.attached_record_panel).isShown());
        // Pausing only attaches the record; nothing is sent until the send button is clicked.
        assertFalse(serverLog(), serverLog().contains("VOICE_MESSAGE"));

        activity.findViewById(R.id.send).performClick();
        until("the voice message", () -> serverLog().contains("VOICE_MESSAGE"));
        // The attached record must still be sent with the 12-byte file and a duration from 1000 to
        // 1999 ms.
        assertTrue(serverLog(), serverLog().matches("(?s).*VOICE_MESSAGE.*\\.aac, 12 bytes, audio/aac\\] \\[1\\d{3} ms\\].*"));
    }

    @Test
    public void aTapShrinksTheRecordButtonBackAndAFinishedRecordingLeavesNoAnimatorRunning() {
        ChatActivity activity = openConversation("visitor-9f");
        // A 100 ms press, shorter than record()'s 300 ms lead, counts as a tap, and the 600 ms
        // that follow give the shrink animation time to finish.
        Finger tap = new Finger(activity);
        hold(100);
        tap.up();
        hold(600);
        assertEquals(1f, activity.findViewById(R.id.record_button).getScaleX(), 0.01f);

        // This takes a baseline, so animators already running (for example in the list) do not
        // fail the later check.
        int running = runningAnimators();
        record(activity, 1000);
        until("the voice message", () -> serverLog().contains("VOICE_MESSAGE"));
        // The server's answer may start the list's animations a little later; those end, a ticking hold timer doesn't.
        until("no animator left running", () -> runningAnimators() <= running);
    }

    private static int runningAnimators() {
        // AnimationHandler is loaded by name through the test's class loader, and its static
        // getAnimationCount is called by reflection. This reads the same animator count that the
        // app's animations register with.
        return ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(VoiceMessagesTest.class.getClassLoader(),
                "android.animation.AnimationHandler"), "getAnimationCount");
    }

    @Test
    public void aCancelledRecordingSendsNothing() {
        ChatActivity activity = openConversation("visitor-9b");
        Finger finger = new Finger(activity);
        hold(1800);
        assertTrue(Screen.text(activity).contains("Влево — отмена"));
        View cancelHint = activity.findViewById(R.id.cancel_record_layout);
        // Moves 10 px left at a time, at most 40 times (400 px), and stops as soon as the cancel
        // hint is hidden.
        for (int i = 0; i < 40 && cancelHint.isShown(); i++) finger.move(-10, 0);
        assertFalse(cancelHint.isShown());
        finger.up();

        until("the recording cancelled", () -> !Screen.text(activity).contains("Влево — отмена"));
        // Keeps polling (and moving the clock) for 1500 ms of System.currentTimeMillis, so that an
        // upload still on its way would show in the log.
        long end = System.currentTimeMillis() + 1500;
        until("a moment, in which nothing is sent", () -> System.currentTimeMillis() > end);
        assertFalse(serverLog(), serverLog().contains("FILE") || serverLog().contains("VOICE_MESSAGE"));
        assertNull(recordRow(activity));
        // File.list() returns null when the records folder does not exist; either null or an empty
        // folder means the recording file was removed.
        String[] left = new File(activity.getFilesDir(), "records").list();
        assertTrue(Arrays.toString(left), left == null || left.length == 0);
    }

    @Test
    public void aRecordRowFromTheServerPlays() {
        ChatActivity first = openConversation("visitor-9c");
        record(first, 1500);
        until("the voice message", () -> serverLog().contains("VOICE_MESSAGE"));
        // The first screen and the client are shut down, so the second open has to load the
        // conversation again and the record comes from the server.
        first.finish();
        ChatClient.get().getChatController().preDestroy();
        ChatClient.get().kill(true);

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Listeners are set before the screen reopens, so every player it creates is captured and
        // reports a 1500 ms duration with no preparation delay.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        ChatActivity activity = open("visitor-9c");
        until("the record row", () -> recordRow(activity) != null);
        // Play, stop and play again while the record still downloads: it plays once it is there.
        View play = recordRow(activity).findViewById(R.id.control_buttons_container);
        // Three clicks mean play, stop and play again while the file is still downloading; only
        // the last request should take effect.
        play.performClick();
        play.performClick();
        play.performClick();

        until("playback", () -> !players.isEmpty() && players.get(0).isReallyPlaying());
        File played = new File(players.get(0).getSourceUri().getPath());
        // Playback must use the downloaded copy in cacheDir/records, and its length must be 12,
        // the bytes the Microphone wrote.
        assertEquals(new File(activity.getCacheDir(), "records"), played.getParentFile());
        assertEquals(12, played.length());
        until("the elapsed time", () -> Screen.text(activity).contains("0:01 / 0:01"));
    }

    /** Opens a conversation and waits for its socket; the media players made from then on are listed. */
    private List<ShadowMediaPlayer> operatorVoicePlayers(String visitor) {
        openConversation(visitor);
        // Waits until the client's socket state is CONNECTED, so the operator notices sent next
        // have a connection to arrive on.
        until("the socket", () -> ChatClient.get().getChatController().getState() == WebSocketController.WebSocketState.CONNECTED);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Players created from here on are collected, and each one reports a 1000 ms duration.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return players;
    }

    /** The operator sends a voice message; its file id. */
    private String voice() {
        // The server's reply contains "file #<digits>", and only those digits are kept; for
        // example "...file #5003" gives "5003". A reply without that text is returned unchanged.
        return harness.server.command("voice").replaceAll(".*file #(\\d+).*", "$1");
    }

    private void untilPlaying(List<ShadowMediaPlayer> players, String fileId) {
        // The match is on the path ending in "/" plus the file id, so the downloaded file is
        // expected to be named after its id.
        until("the voice playing", () -> players.stream()
                .anyMatch(p -> p.isReallyPlaying() && p.getSourceUri().getPath().endsWith("/" + fileId)));
    }

    @Test
    public void theOperatorVoiceNoticeStartsPlayback() {
        List<ShadowMediaPlayer> players = operatorVoicePlayers("visitor-9d");

        String fileId = voice();
        until("playback", () -> !players.isEmpty() && players.get(0).isReallyPlaying());
        assertTrue(players.get(0).getSourceUri().getPath().endsWith("/" + fileId));
    }

    @Test
    public void anOperatorVoiceThatCantBePlayedIsSkippedForTheNextOne() {
        List<ShadowMediaPlayer> players = operatorVoicePlayers("visitor-9g");
        Application app = RuntimeEnvironment.getApplication();

        // The file path is built from the first notice's id, in the external Downloads folder
        // where the player is expected to read it from.
        File unreadable = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), voice());
        // The data source key must equal the one the player builds from the same context and Uri;
        // setDataSource then throws the IOException, and the test expects the second notice to be
        // the one that plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(unreadable.getPath())), new IOException("unreadable"));
        untilPlaying(players, voice());
    }

    @Test
    public void anOperatorVoiceThatCantBeDownloadedIsSkippedForTheNextOne() {
        List<ShadowMediaPlayer> players = operatorVoicePlayers("visitor-9h");

        // Every call whose path contains "file" is refused with 503, so the download for the first
        // notice fails.
        harness.server.command("fail 503 file");
        voice();
        // Waits for the server to log the refused GET, and only then restores normal answers, so
        // that only the second notice's download succeeds.
        until("the refused download", () -> harness.server.log().stream().anyMatch(line -> line.startsWith("REFUSED GET")));
        harness.server.command("fail off");
        untilPlaying(players, voice());
    }
}
