package ru.weldalix.chat.chatsdk.chatapi.model.event;

import java.util.Date;

/**
 * A visitor message that was sent but not yet confirmed by the server. It stands in the event
 * list until the server event carrying the same user-generated uid replaces it.
 */
public class ChatFakeDialogEvent extends ChatDialogEvent {

    /**
     * The same value as the text view's user-generated uid, which the server event is matched by.
     */
    private final String guid;

    public ChatFakeDialogEvent(String guid, String text, Date creationTimestamp) {
        this.guid = guid;
        // A pending message is always the visitor's own.
        setDirection(ChatDialogEventDirection.FROM_VISITOR);
        setCreationTimestamp(creationTimestamp);
        EventTextView textView = new EventTextView();
        textView.setText(text);
        textView.setUserGeneratedUid(guid);
        setTextView(textView);
    }

    public String getGuid() {
        return guid;
    }

    /**
     * True for every fake event, until a server event with the same uid replaces it.
     */
    @Override
    public boolean isPendingMessage() {
        return true;
    }
}
