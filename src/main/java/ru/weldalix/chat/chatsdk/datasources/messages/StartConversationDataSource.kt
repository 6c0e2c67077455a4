/*
 * Starts a chat by passing prechat data to ChatApi.submitPrechatAndStartConversation and relaying
 * its result to the caller's callbacks. On failure, a non-null throwable is logged at debug level
 * before onError is called.
 */
package ru.weldalix.chat.chatsdk.datasources.messages

import android.util.Log
import ru.weldalix.chat.chatsdk.chatapi.ChatApi
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatConversationStartRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatConversationStartResult
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebResponse

class StartConversationDataSource(
    private val chatApi: ChatApi
) : IStartConversationDataSource {

    override fun startConversation(
        showcaseId: Long,
        request: ChatConversationStartRequest,
        onSuccess: (ChatVisitorWebResponse<ChatConversationStartResult>) -> Unit,
        onError: (ChatApi.ErrorResponse?, Throwable?) -> Unit) {

        chatApi.submitPrechatAndStartConversation(
            showcaseId, request,
            { res ->
                onSuccess(res)
            },
            { res, err ->
                if (err != null) {
                    // Only the throwable is logged; when just an ErrorResponse arrives, it reaches
                    // onError without being logged.
                    Log.d(TAG, err.toString())
                }
                onError(res, err)
            })
    }

    companion object {
        /**
         * The log tag is the class's fully qualified canonical name.
         */
        private val TAG = StartConversationDataSource::class.java.canonicalName
    }

}
