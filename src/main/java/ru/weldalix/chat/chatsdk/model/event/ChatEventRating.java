/*
 * Event for the visitor's rating of the dialog, stored as an int under type RATING; the rating
 * joins ChatEvent's fields in equals, so a changed score counts as a different list item.
 */
package ru.weldalix.chat.chatsdk.model.event;

import java.util.Date;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

/**
 * Оценка диалога посетителем
 */
public class ChatEventRating extends ChatEvent {

    private final int rating;

    public ChatEventRating(Date eventTimestamp, ChatDialogEventDirection direction, int rating) {
        super(EventType.RATING, eventTimestamp, direction);
        this.rating = rating;
    }

    public int getRating() {
        return rating;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && rating == ((ChatEventRating) o).rating;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
