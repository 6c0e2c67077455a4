package ru.weldalix.chat.chatsdk.controller;

import java.util.Set;

/**
 * A change of the displayed chat events.
 */
public class NewEventsData {
    /**
     * Events added at the end of the list.
     */
    public final int newEventsQuantity;
    /**
     * History events inserted at the start of the list.
     */
    public final int historyEventsQuantity;
    /**
     * Indexes of the entries replaced by new events.
     */
    public final Set<Integer> removedIndexes;

    /**
     * Keeps the set itself, not a copy.
     */
    public NewEventsData(int newEventsQuantity, int historyEventsQuantity, Set<Integer> removedIndexes) {
        this.newEventsQuantity = newEventsQuantity;
        this.historyEventsQuantity = historyEventsQuantity;
        this.removedIndexes = removedIndexes;
    }
}
