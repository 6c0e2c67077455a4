/*
 * Holds online and human-availability flags, a server time, a crm id, a showcase, a conversation,
 * rate-request and inline-prechat flags, and a maximum file size. It is a plain mutable bean: each
 * field is written and read through its own setter and getter, with no checks and no links between
 * fields.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.response;

import ru.weldalix.chat.chatsdk.chatapi.model.ChatConversation;
import ru.weldalix.chat.chatsdk.chatapi.model.showcase.ChatShowcase;

public class ChatWelcomeResponse {

    private boolean isOnline;
    /**
     * A primitive long, so a server time that was never set reads as 0 rather than null.
     */
    private long serverTime;
    private String crmId;
    private ChatShowcase showcase;
    private ChatConversation conversation;
    /**
     * This flag and the two below default to false, like isOnline. Their setters drop the "is"
     * prefix, for example setInlinePrechat and setHumanAvailable.
     */
    private boolean needRateRequest;
    private boolean isInlinePrechat;
    private boolean isHumanAvailable;
    /**
     * Starts at -1 rather than 0, so a size that was never set stays distinguishable from an
     * explicit size of 0.
     */
    private long maxFileSize = -1;

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public String getCrmId() {
        return crmId;
    }

    public void setCrmId(String crmId) {
        this.crmId = crmId;
    }

    public ChatShowcase getShowcase() {
        return showcase;
    }

    public void setShowcase(ChatShowcase showcase) {
        this.showcase = showcase;
    }

    public ChatConversation getConversation() {
        return conversation;
    }

    public void setConversation(ChatConversation conversation) {
        this.conversation = conversation;
    }

    public boolean isNeedRateRequest() {
        return needRateRequest;
    }

    public void setNeedRateRequest(boolean needRateRequest) {
        this.needRateRequest = needRateRequest;
    }

    public boolean isInlinePrechat() {
        return isInlinePrechat;
    }

    public void setInlinePrechat(boolean inlinePrechat) {
        isInlinePrechat = inlinePrechat;
    }

    public boolean isHumanAvailable() {
        return isHumanAvailable;
    }

    public void setHumanAvailable(boolean humanAvailable) {
        isHumanAvailable = humanAvailable;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }
}
