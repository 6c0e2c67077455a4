/*
 * Holds the footer's welcome flag and text, starting as false and empty.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.items;

import android.text.TextUtils;

public class FooterItem {
    private boolean showWelcomeMessage = false;
    private String welcomeMessage = "";

    public boolean isShowWelcomeMessage() {
        // Needs both the flag and a non-empty text. TextUtils.isEmpty treats null as empty, so
        // after setWelcomeMessage(null) this returns false even with the flag set.
        return showWelcomeMessage && !TextUtils.isEmpty(welcomeMessage);
    }

    public void setShowWelcomeMessage(boolean showWelcomeMessage) {
        this.showWelcomeMessage = showWelcomeMessage;
    }

    public String getWelcomeMessage() {
        return welcomeMessage;
    }

    public void setWelcomeMessage(String welcomeMessage) {
        this.welcomeMessage = welcomeMessage;
    }
}
