package ru.weldalix.chat.chatsdk.chatapi.dto.response;

/**
 * Body of the unread count request; the response only has to arrive, none of its fields are read.
 */
public class ChatCountUnread {
}
