/*
 * Builds a ConversationAdapter with real collaborators on an AppCompatActivity that uses
 * ChatUITheme, then gives it one event of each kind. For every adapter position it creates a
 * holder from that position's view type, without binding, and compares the holder classes in
 * order. Finally it checks that the operator's plain message row has an avatar and the visitor's
 * does not.
 */
package ru.weldalix.chat.chatsdk.ui.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static ru.weldalix.chat.chatsdk.ChatHarness.pumpUntil;

import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.audioplayer.MediaSourceFactory;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.Player;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItemManager;
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecordsStorageImpl;
import ru.weldalix.chat.chatsdk.chatapi.config.Config;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;
import ru.weldalix.chat.chatsdk.chatapi.model.showcase.ChatShowcase;
import ru.weldalix.chat.chatsdk.controller.file.FileController;
import ru.weldalix.chat.chatsdk.model.event.ChatEvent;
import ru.weldalix.chat.chatsdk.model.event.ChatEventAssign;
import ru.weldalix.chat.chatsdk.model.event.ChatEventRating;
import ru.weldalix.chat.chatsdk.model.event.ChatEventResolve;
import ru.weldalix.chat.chatsdk.model.event.ChatFakeRecord;
import ru.weldalix.chat.chatsdk.model.event.ChatMessage;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageButton;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithButtons;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithDetails;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithLocationRequest;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithTooltip;
import ru.weldalix.chat.chatsdk.model.event.ChatSystemEvent;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.DateHolder;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.EventHolder;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageHolder;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageWithButtonsHolder;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageWithDetailsHolder;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageWithTooltipHolder;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.RatingHolder;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.RecordHolder;
import ru.weldalix.chat.chatsdk.ui.presentation.audioplayer.list.PlayListItemRecordLoaderFactory;

/** Each message kind and direction gets its own binder, and so its own row. */
@RunWith(RobolectricTestRunner.class)
public class ConversationAdapterTest {
    /**
     * This counter is static and never reset, so ids stay unique across every use in the JVM, not
     * just within one test.
     */
    private static long nextId = 1;

    /**
     * Gives an event the next id and showcase 1; the ChatFakeRecord below is not passed through
     * here.
     */
    private static <T extends ChatEvent> T event(T event) {
        event.setId(nextId++);
        event.setShowcaseId(1L);
        return event;
    }

    @Test
    public void eachKindAndDirectionGetsItsBindersRow() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup() runs onCreate, so the rows inflated later use
        // ChatUITheme.
        controller.get().setTheme(R.style.ChatUITheme);
        AppCompatActivity activity = controller.setup().get();
        Config config = new Config("http://localhost:1", "ws://localhost:2/", 1);
        FileController fileController = new FileController(activity, config);
        ChatShowcase showcase = new ChatShowcase();
        showcase.setAssignText("{operator}");
        showcase.setResolveText("closed");
        ConversationAdapter adapter = new ConversationAdapter(activity, null, showcase, fileController,
                new PlayListItemManager(new Player()),
                new PlayListItemRecordLoaderFactory(activity, new VoiceRecordsStorageImpl(), fileController,
                        new MediaSourceFactory(activity)));

        Date now = new Date();
        ChatDialogEventDirection to = ChatDialogEventDirection.TO_VISITOR;
        ChatDialogEventDirection from = ChatDialogEventDirection.FROM_VISITOR;
        ChatDialogEventDirection none = ChatDialogEventDirection.NONE;
        // The first message is 86,400,000 ms (one day) older than the rest. That adds one date
        // row, which is why 11 events are expected to give 12 items.
        List<ChatEvent> events = new ArrayList<>(Arrays.asList(
                event(new ChatMessage(new Date(now.getTime() - 86_400_000L), to, "from the operator", false)),
                event(new ChatMessage(now, from, "from the visitor", false)),
                event(new ChatMessageWithButtons(now, to, "pick", false,
                        Arrays.asList(new ChatMessageButton("Yes", "y")))),
                event(new ChatMessageWithDetails(now, to, "short", false)),
                event(new ChatMessageWithTooltip(now, to, "tip", false)),
                event(new ChatMessageWithLocationRequest(now, to, "where?", false)),
                event(new ChatEventAssign(now, none, "Anna")),
                event(new ChatSystemEvent(now, none, "note")),
                event(new ChatEventResolve(now, none)),
                event(new ChatEventRating(now, from, 4)),
                new ChatFakeRecord("guid", Uri.parse("file:///tmp/r.m4a"), 1000)));
        adapter.showChatEvents(events);
        // The item count is polled rather than read at once, because the adapter may apply the
        // list later on the main looper.
        pumpUntil("rows", () -> adapter.getItemCount() == events.size() + 1);

        // The FrameLayout only serves as the parent for inflation; holders are created for view
        // types and are never bound or attached.
        FrameLayout parent = new FrameLayout(activity);
        List<Class<?>> holders = new ArrayList<>();
        List<RecyclerView.ViewHolder> messages = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(i));
            holders.add(holder.getClass());
            // The class is compared exactly, so only plain MessageHolder rows are collected, and
            // there are two of them.
            if (holder.getClass() == MessageHolder.class) {
                messages.add(holder);
            }
        }
        // The date row sits between the older operator message and today's rows. The location
        // request shares the buttons holder; assign, system and resolve share EventHolder; and the
        // fake record gets RecordHolder.
        assertEquals(Arrays.asList(MessageHolder.class, DateHolder.class, MessageHolder.class,
                MessageWithButtonsHolder.class, MessageWithDetailsHolder.class, MessageWithTooltipHolder.class,
                MessageWithButtonsHolder.class, EventHolder.class, EventHolder.class, EventHolder.class,
                RatingHolder.class, RecordHolder.class), holders);
        // the operator's row has the avatar, the visitor's none
        assertEquals(2, messages.size());
        // Index 0 is the TO_VISITOR message and index 1 the FROM_VISITOR one.
        assertNotNull(messages.get(0).itemView.findViewById(R.id.avatar));
        assertNull(messages.get(1).itemView.findViewById(R.id.avatar));
    }
}
