/*
 * Checks that Utils.mergeLists replaces a pending message with the server's copy of it and appends
 * an unmatched event, using a matcher given in the test.
 */
package ru.weldalix.chat.chatsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;
import ru.weldalix.chat.chatsdk.model.event.ChatEvent;
import ru.weldalix.chat.chatsdk.model.event.ChatFakeMessage;
import ru.weldalix.chat.chatsdk.model.event.ChatMessage;
import ru.weldalix.chat.chatsdk.model.event.FakeEvent;

public class UtilsTest {

    /**
     * Builds a visitor message with a fixed id and an optional userGeneratedUid, the field the
     * pending match compares.
     */
    private static ChatMessage serverMessage(long id, String uid) {
        ChatMessage message = new ChatMessage(new Date(), ChatDialogEventDirection.FROM_VISITOR, "hello", false);
        message.setId(id);
        message.setUserGeneratedUid(uid);
        return message;
    }

    /** The predicate ChatController gives for displayable events. */
    @Test
    public void mergeListsReplacesThePendingMessageWithTheServersCopy() {
        ChatEvent earlier = serverMessage(1, null);
        ChatFakeMessage pending = new ChatFakeMessage("hello", "guid-1");
        List<ChatEvent> target = new ArrayList<>(Arrays.asList(earlier, pending));
        ChatMessage copy = serverMessage(5, "guid-1");
        ChatMessage reply = serverMessage(6, null);

        // When the second argument is pending, its guid is compared with the first argument's
        // userGeneratedUid, which pairs pending (guid-1) with copy. Otherwise events pair by equal
        // ids.
        Set<Integer> replaced = Utils.mergeLists(target, Arrays.asList(copy, reply),
                (old, newEvent) -> newEvent.isPendingMessage()
                        ? ((FakeEvent) newEvent).getGuid().equals(old.getUserGeneratedUid())
                        : old.getId() == newEvent.getId());

        // The set holds target index 1, where the pending message sat; reply matched nothing and
        // was appended, giving three elements.
        assertEquals(Collections.singleton(1), replaced);
        assertEquals(3, target.size());
        assertSame(copy, target.get(1));
        assertSame(reply, target.get(2));
    }
}
