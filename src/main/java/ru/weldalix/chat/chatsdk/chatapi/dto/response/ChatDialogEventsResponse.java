/*
 * Holds a list of dialog events together with two maps keyed by Long, one holding files and one
 * holding accounts, so the events can be read alongside attachment and account data that is looked
 * up by id.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.response;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatAccount;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile;

public class ChatDialogEventsResponse {

    /**
     * The empty defaults mean each getter returns a non-null collection until a setter replaces
     * it. Collections.emptyList and emptyMap are immutable, so adding to a default throws
     * UnsupportedOperationException.
     */
    private List<ChatDialogEvent> events = Collections.emptyList();
    private Map<Long, ChatFile> attachmentsMap = Collections.emptyMap();
    private Map<Long, ChatAccount> accountMap = Collections.emptyMap();

    public List<ChatDialogEvent> getEvents() {
        return events;
    }

    public void setEvents(List<ChatDialogEvent> events) {
        this.events = events;
    }

    public Map<Long, ChatFile> getAttachmentsMap() {
        return attachmentsMap;
    }

    public void setAttachmentsMap(Map<Long, ChatFile> attachmentsMap) {
        this.attachmentsMap = attachmentsMap;
    }

    public Map<Long, ChatAccount> getAccountMap() {
        return accountMap;
    }

    public void setAccountMap(Map<Long, ChatAccount> accountMap) {
        this.accountMap = accountMap;
    }
}
