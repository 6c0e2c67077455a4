/*
 * Starts a chat conversation for a showcase: each public method builds one
 * ChatConversationStartRequest variant (text, voice-recognized text, voice, attach, location or
 * prechat fields) and hands it to startChat. startChat calls the data source and turns each
 * callback it receives into one onSuccess or onError call. The data source reports either a parsed
 * response, whose status picks success or a PrechatAttributesError, or a failure with an optional
 * error response and throwable. The Context is held weakly and is read only on that failure path.
 */
package ru.weldalix.chat.chatsdk.interactors

import android.content.Context
import java.lang.ref.WeakReference
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatConversationStartRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatConversationStartResult
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebResponse
import ru.weldalix.chat.chatsdk.chatapi.model.ChatKeyValueEntry
import ru.weldalix.chat.chatsdk.chatapi.model.ChatLocation
import ru.weldalix.chat.chatsdk.datasources.messages.IStartConversationDataSource
import ru.weldalix.chat.chatsdk.model.errors.ChatError
import ru.weldalix.chat.chatsdk.model.errors.PrechatAttributesError
import ru.weldalix.chat.chatsdk.model.errors.UnknownError
import ru.weldalix.chat.chatsdk.util.ext.getTypeOfErrorByCode
import ru.weldalix.chat.chatsdk.util.ext.toChatError

internal class StartConversationInteractor(
    context: Context,
    private val startConversationDataSource: IStartConversationDataSource
) : IStartConversationInteractor {

    /**
     * Held weakly so this interactor does not keep the Context from being collected; once it is,
     * get() returns null and the failure path falls back to the throwable's message.
     */
    private val context = WeakReference(context)

    override fun startChatWithMessageText(
        showcaseId: Long,
        messageId: String,
        messageText: String,
        onSuccess: (ChatConversationStartResult) -> Unit,
        onError: (ChatError) -> Unit
    ) {
        // Only the id and text are given; every other request field keeps its constructor default.
        startChat(
            showcaseId,
            ChatConversationStartRequest(messageId, messageText),
            onSuccess,
            onError
        )
    }

    override fun startChatWithVoiceHelperMessage(
        showcaseId: Long,
        messageId: String,
        messageText: String,
        onSuccess: (ChatConversationStartResult) -> Unit,
        onError: (ChatError) -> Unit
    ) {
        // Same payload as a plain text start, with the isVoiceRecognized flag set on the request.
        startChat(
            showcaseId,
            ChatConversationStartRequest(messageId, messageText, isVoiceRecognized = true),
            onSuccess,
            onError
        )
    }

    override fun startChatWithVoiceMessage(
        showcaseId: Long,
        messageId: String,
        attachVoiceId: Long,
        voiceMessageDuration: Long,
        onSuccess: (ChatConversationStartResult) -> Unit,
        onError: (ChatError) -> Unit
    ) {
        // No text is sent here; the empty text and the null fill the positional slots ahead of the
        // voice attach id and its duration.
        startChat(
            showcaseId,
            ChatConversationStartRequest(messageId, "", null, attachVoiceId, voiceMessageDuration),
            onSuccess,
            onError
        )
    }

    override fun startChatWithAttach(
        showcaseId: Long,
        messageId: String,
        messageText: String,
        attachId: Long,
        onSuccess: (ChatConversationStartResult) -> Unit,
        onError: (ChatError) -> Unit
    ) {
        // The null fills the third positional slot, which startChatWithPrechatFields uses for its
        // field list, so the attach id lands in the fourth.
        startChat(
            showcaseId,
            ChatConversationStartRequest(messageId, messageText, null, attachId),
            onSuccess,
            onError
        )
    }

    override fun startChatWithLocation(
        showcaseId: Long,
        messageId: String,
        messageText: String,
        location: ChatLocation,
        onSuccess: (ChatConversationStartResult) -> Unit,
        onError: (ChatError) -> Unit
    ) {
        // The named argument skips the positional slots, so the remaining fields keep their
        // defaults.
        startChat(
            showcaseId,
            ChatConversationStartRequest(messageId, messageText, location = location),
            onSuccess,
            onError
        )
    }

    override fun startChatWithPrechatFields(
        showcaseId: Long,
        messageId: String,
        messageText: String,
        prechatFields: List<ChatKeyValueEntry>,
        onSuccess: (ChatConversationStartResult) -> Unit,
        onError: (ChatError) -> Unit
    ) {
        startChat(
            showcaseId,
            ChatConversationStartRequest(
                messageId,
                messageText,
                prechatFields
            ),
            onSuccess,
            onError
        )
    }

    /**
     * Shared by all start methods. The first lambda handles a parsed response; the second handles
     * a failed call, where errorResponse and throwable may each be null.
     */
    private fun startChat(
        showcaseId: Long,
        request: ChatConversationStartRequest,
        onSuccess: (ChatConversationStartResult) -> Unit,
        onError: (ChatError) -> Unit
    ) {
        startConversationDataSource.startConversation(
            showcaseId,
            request,
            { chatVisitorWebResponse ->
                when (chatVisitorWebResponse.status) {
                    // A status of OK passes the response's result straight through.
                    ChatVisitorWebResponse.Result.OK -> onSuccess(chatVisitorWebResponse.result)
                    // ERROR still arrives as a delivered response, but its errors list is reported
                    // through onError as a PrechatAttributesError. Any other status becomes an
                    // UnknownError with no message.
                    ChatVisitorWebResponse.Result.ERROR -> onError(PrechatAttributesError(chatVisitorWebResponse.errors))
                    else -> onError(UnknownError())
                }
            },
            { errorResponse, throwable ->
                context.get()?.let { context ->
                    if (errorResponse != null) {
                        // Error codes are turned into localized errors, which needs a live
                        // Context. If the context has been collected, the throwable's message is
                        // passed on instead.
                        onError(errorResponse.getTypeOfErrorByCode(context).toChatError(context))
                    } else {
                        // With no error response, only the throwable's message survives, and with
                        // no throwable the UnknownError message is null. The trailing elvis runs
                        // only when the context is gone, because onError returns Unit, so the let
                        // block is never null.
                        onError(UnknownError(throwable?.message))
                    }
                } ?: onError(UnknownError(throwable?.message))
            })
    }
}
