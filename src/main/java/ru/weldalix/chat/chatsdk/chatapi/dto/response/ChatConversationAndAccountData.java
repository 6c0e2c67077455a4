/*
 * Pairs a conversation with an account and a flag saying whether messages can be typed, as a
 * mutable holder that is filled through setters and read through getters.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.response;

import ru.weldalix.chat.chatsdk.chatapi.model.ChatConversation;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatAccount;

public class ChatConversationAndAccountData {
    private ChatConversation chatConversation;
    private ChatAccount account;
    /**
     * Starts false, so typing stays off until setCanTypeMessages(true) is called.
     */
    private boolean canTypeMessages = false;

    public ChatConversation getChatConversation() {
        return chatConversation;
    }

    public void setChatConversation(ChatConversation chatConversation) {
        this.chatConversation = chatConversation;
    }

    public ChatAccount getAccount() {
        return account;
    }

    public void setAccount(ChatAccount account) {
        this.account = account;
    }

    public boolean isCanTypeMessages() {
        return canTypeMessages;
    }

    public void setCanTypeMessages(boolean canTypeMessages) {
        this.canTypeMessages = canTypeMessages;
    }
}
