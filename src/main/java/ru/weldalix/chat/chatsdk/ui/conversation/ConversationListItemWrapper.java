/*
 * Wraps one row's object with a Type tag, so the adapter can hold events and its own header,
 * footer, error and offline rows in one list. The package-private constructors set the tag from
 * the argument type, so type and item class always match, and equals compares the tag and then the
 * item.
 */
package ru.weldalix.chat.chatsdk.ui.conversation;

import ru.weldalix.chat.chatsdk.model.event.ChatEvent;
import ru.weldalix.chat.chatsdk.ui.conversation.items.ErrorItem;
import ru.weldalix.chat.chatsdk.ui.conversation.items.FooterItem;
import ru.weldalix.chat.chatsdk.ui.conversation.items.HeaderItem;
import ru.weldalix.chat.chatsdk.ui.conversation.items.OfflineModeItem;

public class ConversationListItemWrapper {
    /**
     * Never null when built from the adapter's own objects; equals and hashCode dereference it.
     */
    public final Object item;
    public final Type type;

    ConversationListItemWrapper(ChatEvent item) {
        this.item = item;
        type = Type.ChatEvent;
    }

    ConversationListItemWrapper(HeaderItem item) {
        this.item = item;
        type = Type.Header;
    }

    ConversationListItemWrapper(FooterItem item) {
        this.item = item;
        type = Type.Footer;
    }

    ConversationListItemWrapper(ErrorItem item) {
        this.item = item;
        type = Type.Error;
    }

    ConversationListItemWrapper(OfflineModeItem item) {
        this.item = item;
        type = Type.OfflineMode;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ConversationListItemWrapper)) {
            return false;
        } else {
            final ConversationListItemWrapper otherWrapper = (ConversationListItemWrapper) other;
            if (this.type != otherWrapper.type) {
                return false;
            } else {
                // Equality of the wrapped object decides whether the differ rebinds a matched row.
                return this.item.equals(otherWrapper.item);
            }
        }
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + item.hashCode();
    }

    /**
     * Ordinal order sets the plain-row view types and the offset of event view types in the
     * adapter, so reordering or adding constants changes every view-type number.
     */
    public enum Type {
        ChatEvent,
        Header,
        Footer,
        Error,
        OfflineMode
    }
}
