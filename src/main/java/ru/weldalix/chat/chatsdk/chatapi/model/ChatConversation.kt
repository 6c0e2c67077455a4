/*
 * Holds a conversation's ids and status flags, starting at zero or false. The setters are private,
 * so code outside the class can read these values but not change them.
 */
package ru.weldalix.chat.chatsdk.chatapi.model

class ChatConversation {
    var id: Long = 0
        private set
    var lastAssignedAccountId: Long = 0
        private set
    var operatorAssigned = false
        private set
    var recommendToReroute = false
        private set
    var resolved = false
        private set
    var robotProcessed = false
        private set
    var visitorId: Long = 0
        private set
}
