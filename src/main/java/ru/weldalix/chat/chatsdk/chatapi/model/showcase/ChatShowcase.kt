/*
 * Holds showcase settings as nullable text fields and Boolean flags, each flag defaulting to
 * false.
 */
package ru.weldalix.chat.chatsdk.chatapi.model.showcase

/**
 * Every property has a default (id 0, texts null), so a no-argument instance can be built.
 */
data class ChatShowcase(
    var id: Long = 0,
    var welcomeText: String? = null,
    var routeText: String? = null,
    var assignText: String? = null,
    var resolveText: String? = null,
    var rateText: String? = null,
    var agentHandlingText: String? = null,
    var offlineAnswerText: String? = null,
    var routeToOperatorAlreadyAvailable: Boolean = false,
    var useAttaches: Boolean = false,
    var useVideo: Boolean = false,
    var useAutocomplete: Boolean = false,
    var blocked: Boolean = false,
    var blockedText: String? = null,
    var messagePlaceholder: String? = null
)
