/*
 * Checks how server event JSON is turned into client objects. First GsonConfig's Gson reads a
 * response shaped like the server's; then ChatDialogEventAdapter.adapt maps each event type to the
 * message class the screen uses. The helpers put together the JSON: read wraps the events in a
 * response with one attachment (id 7) and one account (id 3, Anna), and event builds a single
 * operator event for conversation 11 on showcase 1.
 */
package ru.weldalix.chat.chatsdk.model.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.weldalix.chat.chatsdk.chatapi.config.gson.GsonConfig;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatDialogEventsResponse;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventType;
import ru.weldalix.chat.chatsdk.model.event.ChatEvent;
import ru.weldalix.chat.chatsdk.model.event.ChatEventRating;
import ru.weldalix.chat.chatsdk.model.event.ChatMessage;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithAttachment;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithButtons;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithDetails;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithLocationRequest;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithLocationResponse;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithTooltip;

/** Server events, read as the server sends them, become the message kinds the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class ChatDialogEventAdapterTest {

    private static ChatDialogEventsResponse read(String events) {
        // Both maps are keyed by id strings; event 6's attachId 7 and every event's accountId 3
        // are looked up in them.
        return GsonConfig.getGson().fromJson("{\"events\":[" + events + "],"
                + "\"attachmentsMap\":{\"7\":{\"id\":7,\"filename\":\"a.pdf\",\"mimeType\":\"application/pdf\",\"length\":10}},"
                + "\"accountMap\":{\"3\":{\"accountId\":3,\"showName\":\"Anna\",\"role\":{\"name\":\"OPERATOR\"}}}}",
                ChatDialogEventsResponse.class);
    }

    private static String event(long id, String type, String extra) {
        // extra is inserted just before the closing brace, so it must be empty or start with a
        // comma.
        return "{\"id\":" + id + ",\"type\":\"" + type + "\",\"direction\":\"TO_VISITOR\",\"accountId\":3,"
                + "\"conversationId\":11,\"showcaseId\":1,\"creationTimestamp\":1700000000000" + extra + "}";
    }

    @Test
    public void gsonReadsAnEventAsTheServerSendsIt() {
        // This event uses a type name the enum lacks, together with a read timestamp and a
        // user-generated uid.
        ChatDialogEvent event = read(event(1, "NO_SUCH_TYPE",
                ",\"readTimestamp\":1700000005000,\"textView\":{\"text\":\"hi\",\"userGeneratedUid\":\"g1\"}"))
                .getEvents().get(0);
        // An unknown type string is read as UNKNOWN rather than causing an error, and the
        // epoch-millisecond numbers become Dates with the same value.
        assertEquals(ChatDialogEventType.UNKNOWN, event.getType());
        assertEquals(ChatDialogEventDirection.TO_VISITOR, event.getDirection());
        assertEquals(1700000000000L, event.getCreationTimestamp().getTime());
        assertEquals(1700000005000L, event.getReadTimestamp().getTime());
        assertEquals("g1", event.getTextView().getUserGeneratedUid());
        assertEquals(11, event.getConversationId());
    }

    @Test
    public void serverEventsBecomeTheirMessageKinds() {
        // Nine events go in: plain text, text with details, text with a tooltip, a LOCATION input
        // request, text carrying a location, an attachment, a selection, a rating response and a
        // rating request.
        List<ChatEvent> events = ChatDialogEventAdapter.adapt(read(String.join(",",
                event(1, "TEXT", ",\"textView\":{\"text\":\"plain\"}"),
                event(2, "TEXT", ",\"textView\":{\"text\":\"short\",\"detailedText\":\"long\"}"),
                event(3, "TEXT", ",\"textView\":{\"text\":\"tip\",\"tooltipText\":\"hint\"}"),
                event(4, "INPUT_REQUEST", ",\"attribute\":{\"key\":\"LOCATION\",\"value\":\"\"},\"textView\":{\"text\":\"where?\"}"),
                event(5, "TEXT", ",\"location\":{\"locLatitude\":55.7,\"locLongitude\":37.6},\"textView\":{\"text\":\"here\"}"),
                event(6, "ATTACH", ",\"textView\":{\"text\":\"file\",\"attachId\":7}"),
                event(7, "SELECTION", ",\"textView\":{\"text\":\"pick\",\"buttons\":[{\"key\":\"y\",\"value\":\"Yes\"}]}"),
                event(8, "RATE_RESPONSE", ",\"textView\":{\"text\":\"4\"}"),
                event(9, "RATE_REQUEST", ""))), false, false);

        // Eight come out; index 7 is the RATE_RESPONSE rating, so the RATE_REQUEST event produces
        // no entry here.
        assertEquals(8, events.size());
        assertEquals(ChatMessage.class, events.get(0).getClass());
        assertEquals("Anna", events.get(0).getAccount().getShowName());
        // getShowcaseId returns a Long, so it is cast to long to pick the long overload of
        // assertEquals.
        assertEquals(1L, (long) events.get(0).getShowcaseId());
        assertEquals("long", ((ChatMessageWithDetails) events.get(1)).getDetails());
        assertEquals("hint", ((ChatMessageWithTooltip) events.get(2)).getTooltipText());
        assertTrue(events.get(3) instanceof ChatMessageWithLocationRequest);
        assertEquals(ChatMessageWithLocationResponse.State.SENT,
                ((ChatMessageWithLocationResponse) events.get(4)).getState());
        assertEquals("a.pdf", ((ChatMessageWithAttachment) events.get(5)).getFile().getFilename());
        ChatMessageWithButtons buttons = (ChatMessageWithButtons) events.get(6);
        // Each button's JSON value becomes its text and its key becomes its value.
        assertEquals("Yes", buttons.getButtonList().get(0).getText());
        assertEquals("y", buttons.getButtonList().get(0).getValue());
        // The RATE_RESPONSE text "4" is read as the rating number 4.
        assertEquals(4, ((ChatEventRating) events.get(7)).getRating());
        assertFalse(events.get(7).isHistory());
    }
}
