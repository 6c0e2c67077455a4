/*
 * Carries one flag, whether more conversation history is available; it starts false and
 * HeaderBinder reads it.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.items;

public class HeaderItem {

    private boolean historyAvailable = false;

    public boolean isHistoryAvailable() {
        return historyAvailable;
    }

    public void setHistoryAvailable(boolean historyAvailable) {
        this.historyAvailable = historyAvailable;
    }

}
