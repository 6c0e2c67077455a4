/*
 * Carries a showcase, two lists of init fields (one for offline and one common to online) and an
 * online flag, each set and read on its own.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.response;

import java.util.Collections;
import java.util.List;

import ru.weldalix.chat.chatsdk.chatapi.model.ChatInitField;
import ru.weldalix.chat.chatsdk.chatapi.model.showcase.ChatShowcase;

public class ChatWelcomeDataResponse {
    private ChatShowcase showcase;
    /**
     * Both lists start as immutable empty lists, so reads never see null unless a setter stores
     * null. Adding to a default list throws UnsupportedOperationException.
     */
    private List<ChatInitField> offlineFields = Collections.emptyList();
    private List<ChatInitField> commonOnlineFields = Collections.emptyList();
    /**
     * Defaults to false. The accessors are named isOnline and setOnline rather than isIsOnline, so
     * code that looks them up by name must use those names.
     */
    private boolean isOnline;

    public ChatShowcase getShowcase() {
        return showcase;
    }

    public void setShowcase(ChatShowcase showcase) {
        this.showcase = showcase;
    }

    public List<ChatInitField> getOfflineFields() {
        return offlineFields;
    }

    public void setOfflineFields(List<ChatInitField> offlineFields) {
        this.offlineFields = offlineFields;
    }

    public List<ChatInitField> getCommonOnlineFields() {
        return commonOnlineFields;
    }

    public void setCommonOnlineFields(List<ChatInitField> commonOnlineFields) {
        this.commonOnlineFields = commonOnlineFields;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }
}
