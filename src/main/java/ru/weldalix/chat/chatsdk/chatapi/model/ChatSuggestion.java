/*
 * A read-only holder of a tag id, a suggestion id and a text; it has getters only, and the boxed
 * Longs let either id be null.
 */
package ru.weldalix.chat.chatsdk.chatapi.model;

public class ChatSuggestion {
    private Long tagId;
    private Long suggestId;
    private String text;

    public Long getTagId() {
        return tagId;
    }

    public Long getSuggestId() {
        return suggestId;
    }

    public String getText() {
        return text;
    }
}
