/*
 * Holds one dialog event as a mutable bean. It carries a type and a direction, the ids of the
 * account, previous account, showcase and conversation, three timestamps, and optional payloads: a
 * location, a key-value attribute, a rate request view and a text view. The nested EventTextView
 * carries the message text, its buttons and its content type, and decides from that content type
 * whether the text is HTML. No setter validates or computes anything, so each getter returns
 * exactly what was last stored, or the field's default.
 */
package ru.weldalix.chat.chatsdk.chatapi.model.event;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.weldalix.chat.chatsdk.chatapi.model.ChatKeyValueEntry;
import ru.weldalix.chat.chatsdk.chatapi.model.ChatLocation;

/**
 * Класс, описывающий событие в диалоге
 */
public class ChatDialogEvent {

    /**
     * A new event is a TEXT event with direction NONE until a setter changes these. The other
     * object fields start as null and the long ids start as 0.
     */
    private ChatDialogEventType type = ChatDialogEventType.TEXT;
    private ChatDialogEventDirection direction = ChatDialogEventDirection.NONE;
    private EventTextView textView;
    private ChatRateReqEventView rateView;
    private ChatLocation location;
    private ChatKeyValueEntry attribute;
    private boolean recommendToReroute;
    private long previousAccountId;
    private long accountId;
    /**
     * This id is boxed, unlike the other ids, so it stays null when no showcase is set, and
     * callers that unbox it must check for that.
     */
    private Long showcaseId;
    private long conversationId;
    /**
     * The three timestamps start as null. The setters store the same Date objects they are given,
     * so changing such a Date later also changes the event.
     */
    private Date deliverTimestamp;
    private Date readTimestamp;
    private Date creationTimestamp;
    private long id;

    public ChatLocation getLocation() {
        return location;
    }

    public void setLocation(ChatLocation location) {
        this.location = location;
    }

    public ChatKeyValueEntry getAttribute() {
        return attribute;
    }

    public void setAttribute(ChatKeyValueEntry attribute) {
        this.attribute = attribute;
    }

    public ChatDialogEventType getType() {
        return type;
    }

    public void setType(ChatDialogEventType type) {
        this.type = type;
    }

    public ChatDialogEventDirection getDirection() {
        return direction;
    }

    public void setDirection(ChatDialogEventDirection direction) {
        this.direction = direction;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ChatRateReqEventView getRateView() {
        return rateView;
    }

    public void setRateView(ChatRateReqEventView rateView) {
        this.rateView = rateView;
    }

    public EventTextView getTextView() {
        return textView;
    }

    public void setTextView(EventTextView textView) {
        this.textView = textView;
    }

    public boolean isRecommendToReroute() {
        return recommendToReroute;
    }

    public void setRecommendToReroute(boolean recommendToReroute) {
        this.recommendToReroute = recommendToReroute;
    }

    public long getPreviousAccountId() {
        return previousAccountId;
    }

    public void setPreviousAccountId(long previousAccountId) {
        this.previousAccountId = previousAccountId;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public Long getShowcaseId() {
        return showcaseId;
    }

    public void setShowcaseId(Long showcaseId) {
        this.showcaseId = showcaseId;
    }

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public Date getDeliverTimestamp() {
        return deliverTimestamp;
    }

    public void setDeliverTimestamp(Date deliverTimestamp) {
        this.deliverTimestamp = deliverTimestamp;
    }

    public Date getReadTimestamp() {
        return readTimestamp;
    }

    public void setReadTimestamp(Date readTimestamp) {
        this.readTimestamp = readTimestamp;
    }

    public Date getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Date creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    /**
     * Always false here, so a plain event is never treated as a pending message.
     */
    public boolean isPendingMessage() {
        return false;
    }

    /**
     * Внутренний класс - описание текста и вложения в сообщении
     */
    public static class EventTextView {

        /**
         * The only content type that isHtml treats as plain text.
         */
        private final static String TEXT_PLAIN = "text/plain";
        private Long attachId;
        private String text;
        private String buttonKey;
        private String detailedText;
        private String tooltipText;
        /**
         * Marks the text as belonging to a block of buttons; it stays false unless
         * setButtonsBlockText is called.
         */
        private boolean isButtonsBlockText = false;
        /**
         * Starts as an empty list. getButtons hands out this same list, so adding to it changes
         * the event, and setButtons may replace it with null.
         */
        private List<ChatKeyValueEntry> buttons = new ArrayList<>();
        private String userGeneratedUid;
        /**
         * Defaults to plain text, so isHtml is false until another content type is set.
         */
        private String contentType = TEXT_PLAIN;
        private long duration;

        public Long getAttachId() {
            return attachId;
        }

        public void setAttachId(Long attachId) {
            this.attachId = attachId;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getButtonKey() {
            return buttonKey;
        }

        public void setButtonKey(String buttonKey) {
            this.buttonKey = buttonKey;
        }

        public String getDetailedText() {
            return detailedText;
        }

        public void setDetailedText(String detailedText) {
            this.detailedText = detailedText;
        }

        public String getTooltipText() {
            return tooltipText;
        }

        public void setTooltipText(String tooltipText) {
            this.tooltipText = tooltipText;
        }

        public boolean getButtonsBlockText() {
            return isButtonsBlockText;
        }

        public void setButtonsBlockText(boolean buttonsBlockText) {
            isButtonsBlockText = buttonsBlockText;
        }

        public String getUserGeneratedUid() {
            return userGeneratedUid;
        }

        public void setUserGeneratedUid(String userGeneratedUid) {
            this.userGeneratedUid = userGeneratedUid;
        }

        public List<ChatKeyValueEntry> getButtons() {
            return buttons;
        }

        public void setButtons(List<ChatKeyValueEntry> buttons) {
            this.buttons = buttons;
        }

        public String getContentType() {
            return contentType;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        /**
         * Any content type other than exactly "text/plain" counts as HTML, because the match is an
         * exact, case-sensitive equals. For example, "text/html" gives true, and so do null and
         * "text/plain; charset=utf-8".
         */
        public boolean isHtml() {
            return !TEXT_PLAIN.equals(this.contentType);
        }

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }
    }
}
