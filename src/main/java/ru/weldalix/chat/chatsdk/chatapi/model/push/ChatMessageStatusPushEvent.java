/*
 * Holds the delivery and read status of a chat message as received in a push: one small event
 * snapshot for the operator side and one for the visitor side. Both fields start as null because
 * the class declares no constructor, and they are filled only through the setters. Each snapshot
 * carries an event id, three timestamps and a direction, all freely replaceable through setters.
 */
package ru.weldalix.chat.chatsdk.chatapi.model.push;

import java.util.Date;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

public class ChatMessageStatusPushEvent {

    /**
     * Null until setOperatorEvent is called; the getter returns whatever was last set, including
     * null.
     */
    private DialogEventSmall operatorEvent;

    private DialogEventSmall visitorEvent;

    public DialogEventSmall getOperatorEvent() {
        return operatorEvent;
    }

    public DialogEventSmall getVisitorEvent() {
        return visitorEvent;
    }

    public void setOperatorEvent(DialogEventSmall operatorEvent) {
        this.operatorEvent = operatorEvent;
    }

    public void setVisitorEvent(DialogEventSmall visitorEvent) {
        this.visitorEvent = visitorEvent;
    }

    /**
     * Flat copy of a dialog event's identity, timing and direction. The constructor has package
     * access, so code outside this package cannot call it directly, yet every field can still be
     * changed afterwards through the public setters.
     */
    public static class DialogEventSmall {

        private long id;
        /**
         * The Date fields are stored by reference and the getters hand back the same objects, so
         * mutating a returned Date changes this snapshot as well.
         */
        private Date creationTimestamp;
        private Date readTimestamp;
        private Date deliverTimestamp;
        private ChatDialogEventDirection direction;

        DialogEventSmall(long id, Date creationTimestamp, Date readTimestamp, Date deliverTimestamp,
                         ChatDialogEventDirection direction) {
            this.id = id;
            this.creationTimestamp = creationTimestamp;
            this.readTimestamp = readTimestamp;
            this.deliverTimestamp = deliverTimestamp;
            this.direction = direction;
        }

        public long getId() {
            return id;
        }

        public Date getCreationTimestamp() {
            return creationTimestamp;
        }

        public Date getReadTimestamp() {
            return readTimestamp;
        }

        public Date getDeliverTimestamp() {
            return deliverTimestamp;
        }

        public ChatDialogEventDirection getDirection() {
            return direction;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setCreationTimestamp(Date creationTimestamp) {
            this.creationTimestamp = creationTimestamp;
        }

        public void setReadTimestamp(Date readTimestamp) {
            this.readTimestamp = readTimestamp;
        }

        public void setDeliverTimestamp(Date deliverTimestamp) {
            this.deliverTimestamp = deliverTimestamp;
        }

        public void setDirection(ChatDialogEventDirection direction) {
            this.direction = direction;
        }
    }
}
