/*
 * Holds callbacks until loading is signalled once, then runs them in the order they were added,
 * and runs any callback added after that at once. Both paths hold the queue's lock, so events run
 * while it is held.
 */
package ru.weldalix.chat.chatsdk.datasources

import java.util.LinkedList
import java.util.Queue

object AfterEventsHandler {
    private var isLoadedAlready = false
    private val afterLoadingEvents: Queue<() -> Unit> = LinkedList()

    fun invokeAllAfterLoadingChatEvents() {
        synchronized(afterLoadingEvents) {
            // Set before draining, so an event added while the queue is being drained runs at
            // once; nothing resets it.
            isLoadedAlready = true
            var nextEvent = afterLoadingEvents.poll()
            while (nextEvent != null) {
                nextEvent()
                nextEvent = afterLoadingEvents.poll()
            }
        }
    }

    fun addAfterHistoryLoadingEvent(event: () -> Unit) {
        synchronized(afterLoadingEvents) {
            if (isLoadedAlready){
                event()
            } else {
                afterLoadingEvents.add(event)
            }
        }
    }
}
