/*
 * Provides a single process-wide entry point that creates one ChatController and enqueues
 * ChatService work to run it. Both startHeadless and startNormal funnel into startController,
 * which returns the existing controller if one was already made, so later calls ignore their new
 * arguments. The service registers itself back through setChatService, which hands it the
 * controller; setNewAuthData and kill then act through that shared service reference. A headless
 * start marks the client so that kill does nothing unless it is forced.
 */
package ru.weldalix.chat.chatsdk

import android.content.Context
import android.content.Intent
import android.util.Log

import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData
import ru.weldalix.chat.chatsdk.controller.ChatController
import ru.weldalix.chat.chatsdk.service.ChatService

public class ChatClient private constructor() {
    public companion object {
        /**
         * Volatile so that a thread reading instance outside the lock in get sees the fully
         * assigned object.
         */
        @Volatile
        private var instance: ChatClient? = null
        private val TAG = ChatClient::class.java.canonicalName

        /**
         * ChatClient itself never reads this flag; other code sets and reads it.
         */
        @JvmField
        public var chatInForeground: Boolean = false

        /**
         * Returns an instance of ChatClient for chaining other methods
         */
        @JvmStatic
        public fun get(): ChatClient {
            // Double-checked locking: the outer check skips the lock once the instance exists, and
            // the inner check stops two threads that both saw null from each creating one.
            if (instance == null)
                synchronized(ChatClient::class.java) {
                    if (instance == null)
                        instance = ChatClient()
                }

            return instance!!
        }
    }

    public var chatController: ChatController? = null
        private set

    public var chatService: ChatService? = null
        private set

    /**
     * Set by either startHeadless overload and never cleared here; kill reads it to decide whether
     * a non-forced kill is ignored.
     */
    private var startedBackground = false

    /**
     * Starts SDK in background via ChatService and returns its ChatController instance
     */
    public fun startHeadless(
        context: Context,
        appToken: String?,
        authData: AuthData?,
        appPushId: String?,
        config: Config
    ): ChatController {
        startedBackground = true
        return startController(context, appToken, authData, appPushId, config)
    }

    /**
     * Starts SDK in background via ChatService and returns its ChatController instance
     */
    public fun startHeadless(
        context: Context,
        appToken: String?,
        authData: AuthData?,
        appPushId: String?
    ): ChatController {
        startedBackground = true
        return startController(context, appToken, authData, appPushId)
    }

    /**
     * Starts SDK and returns its ChatController instance
     */
    public fun startNormal(
        context: Context, appToken: String?,
        authData: AuthData?, appPushId: String?, config: Config
    ): ChatController {
        return startController(context, appToken, authData, appPushId, config)
    }

    /**
     * Starts SDK and returns its ChatController instance
     */
    public fun startNormal(
        context: Context, appToken: String?,
        authData: AuthData?, appPushId: String?
    ): ChatController {
        return startController(context, appToken, authData, appPushId)
    }

    private fun startController(
        context: Context, appToken: String?,
        authData: AuthData?, appPushId: String?,
        config: Config? = null
    ): ChatController {
        // Example: after startHeadless, a later startNormal with a different config returns the
        // first controller unchanged.
        if (chatController != null) {
            Log.i(TAG, "Chat Controller already exists")
            return chatController!!
        }

        // Config is null only when called from the four-argument overloads, which use the
        // ChatController constructor that takes no config.
        if (config == null) {
            chatController = ChatController(context, appToken, authData, appPushId)
        } else
            chatController = ChatController(
                context,
                appToken,
                authData,
                appPushId,
                config
            )

        Log.i(TAG, "Created chat controller")
        // the service is started with the application context
        startService(context.applicationContext)

        return chatController!!
    }

    private fun startService(context: Context) {
        ChatService.enqueueWork(context, Intent(context, ChatService::class.java))
    }

    public fun kill(forcefully: Boolean) {
        // Example: after startHeadless, kill(false) returns and leaves everything running, while
        // kill(true) clears the controller and stops the service.
        if (startedBackground && !forcefully) return

        chatController = null
        // The service's reference is cleared too, so the old controller is not reachable through
        // chatService after the stop.
        chatService?.chatController = null
        chatService?.stopSelf()
    }

    /**
     * Stores a local reference to the chat service
     */
    public fun setChatService(chatService: ChatService) {
        // The service gets the client's controller, so setNewAuthData reaches it.
        chatService.chatController = chatController
        this.chatService = chatService
    }

    public fun setNewAuthData(authData: AuthData) {
        // Does nothing if no service has registered or its controller has been cleared by kill.
        chatService?.chatController?.changeAuthData(authData)
    }
}
