/*
 * Runs the questionnaire flow over ChatApi: it loads the fields, then submits the answers, and on
 * an OK status it makes a finish call before onComplete fires. Results reach the caller only
 * through the supplied callbacks. Failed responses are logged and turned into a
 * QuestionnaireApiError by the two adaptError overloads. Exceptions thrown while a ChatApi call is
 * being made are reported as UnknownError. Context is used only to check connectivity when a
 * failure is classified.
 */
package ru.weldalix.chat.chatsdk.datasources

import android.content.Context
import android.util.Log
import ru.weldalix.chat.chatsdk.chatapi.ChatApi
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatQuestionnaireSubmitRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebResponse
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ExtraInfo
import ru.weldalix.chat.chatsdk.chatapi.model.ChatInitField
import ru.weldalix.chat.chatsdk.chatapi.model.ChatKeyValueEntry
import ru.weldalix.chat.chatsdk.util.Utils

/*
    Данный класс реализует работу анкеты по взаимодействию с чатом
 */
internal class QuestionnaireDataSource(
    private val context: Context,
    private val chatApi: ChatApi
) : IQuestionnaireDataSource {

    /**
     * Метод для получения анкеты по conversationId
     * @param conversationId Id показа/диалога
     * @param showcaseId коммуникация, в которой начинается диалог
     * @param onSuccess возвращает атрибуты и Extra info с анкеты в callback
     * @param onEmpty вызывается, если анкета отсутствует или не содержит полей
     * @param onError методы обработки ошибок, ошибка определяется одним из QuestionnaireApiError
     * */
    override fun getQuestionnaireAttributes(
        showcaseId: Long,
        conversationId: Long,
        onSuccess: (Pair<List<ChatInitField>, ExtraInfo>) -> Unit,
        onEmpty: () -> Unit,
        onError: (QuestionnaireApiError) -> Unit
    ) {
        // Exceptions raised while making the call go to onError as UnknownError instead of
        // propagating.
        try {
            chatApi.getQuestionnaireCall(
                showcaseId,
                conversationId,
                { response ->
                    if (response == null) {
                        // A null body means there is no questionnaire; it is not treated as an
                        // error.
                        onEmpty()
                    } else {
                        val fields = response.fields
                        // A questionnaire with zero fields is reported through onEmpty, the same
                        // as a missing one; otherwise the fields are paired with the sheet as the
                        // extra info.
                        if (fields.isNotEmpty()) {
                            onSuccess(Pair(fields, response.sheet))
                        } else {
                            Log.e(TAG, "getQuestionnaireAttributes return empty fields")
                            onEmpty()
                        }
                    }
                },
                { response, t ->
                    adaptError(response, t).let {
                        // A failure with a throwable becomes UnknownError; otherwise adaptError
                        // classifies it by connectivity and HTTP code.
                        Log.d(TAG, it.toString())
                        onError(it)
                    }
                }
            )
        } catch (ex: Exception) {
            QuestionnaireApiError.UnknownError(ex).let {
                Log.d(TAG, it.toString())
                onError(it)
            }
        }
    }

    /**
     * Метод для отправки результата анкеты оператору
     * @param conversationId Id показа/диалога
     * @param showcaseId коммуникация, в которой находится диалог
     * @param answers список атрибутов с анкеты, которые будут переданы на сервер
     * @param onError методы обработки ошибок, ошибка определяется одним из QuestionnaireApiError
     * */
    override fun submitQuestionnaire(
        showcaseId: Long,
        conversationId: Long,
        answers: List<ChatKeyValueEntry>,
        onComplete: () -> Unit,
        onError: (QuestionnaireApiError) -> Unit
    ) {
        try {
            // This success callback only means a response arrived; its status still decides the
            // outcome.
            chatApi.submitQuestionnaireCall(
                showcaseId,
                conversationId,
                ChatQuestionnaireSubmitRequest(answers = answers),
                { response ->
                    when (response.status) {
                        // Only an OK status continues to finishQuestionnaire, so onComplete waits
                        // until that second call succeeds.
                        ChatVisitorWebResponse.Result.OK -> {
                            Log.d(TAG, "Submit questionnaire response: " + response.status)
                            finishQuestionnaire(showcaseId, conversationId, onComplete, onError)
                        }
                        else -> {
                            // With a non-OK status, server validation errors become InputError;
                            // anything else becomes UnknownError carrying the response text.
                            adaptError(response).let {
                                Log.d(TAG, it.toString())
                                onError(it)
                            }
                        }
                    }
                },
                { response, t ->
                    adaptError(response, t).let {
                        Log.d(TAG, it.toString())
                        onError(it)
                    }
                }
            )
        } catch (ex: Exception) {
            QuestionnaireApiError.UnknownError(ex).let {
                Log.d(TAG, it.toString())
                onError(it)
            }
        }
    }

    /**
     * Closes the questionnaire after a successful submit. Any response delivered to the success
     * callback leads to onComplete, and its status is only logged.
     */
    private fun finishQuestionnaire(
        showcaseId: Long,
        conversationId: Long,
        onComplete: () -> Unit,
        onError: (QuestionnaireApiError) -> Unit
    ) {
        try {
            chatApi.finishQuestionnaireCall(
                showcaseId,
                conversationId,
                {
                    Log.d(TAG, "Finish questionnaire response: " + it.status)
                    onComplete()
                },
                { response, t ->
                    adaptError(response, t).let {
                        Log.d(TAG, it.toString())
                        onError(it)
                    }
                }
            )
        } catch (ex: Exception) {
            QuestionnaireApiError.UnknownError(ex).let {
                Log.d(TAG, it.toString())
                onError(it)
            }
        }
    }

    /**
     * A non-empty errors list becomes InputError; otherwise the result is UnknownError.
     */
    private fun adaptError(
        response: ChatVisitorWebResponse<Any>
    ) = if (response.errors.isNotEmpty()) {
        QuestionnaireApiError.InputError(response.errors)
    } else {
        QuestionnaireApiError.UnknownError(Exception("Submit questionnaire response, but error: $response"))
    }

    /**
     * Checks run in a fixed order: a throwable takes precedence, then connectivity is checked, and
     * the HTTP code is read only when the device is online.
     */
    private fun adaptError(
        response: ChatApi.ErrorResponse?,
        throwable: Throwable?
    ) = if (throwable != null) {
        QuestionnaireApiError.UnknownError(throwable)
    } else if (Utils.isOnline(context)) {
        when {
            response?.code == null ->
                QuestionnaireApiError.UnknownError(Exception("Questionnaire response code return null"))
            // For example, 404 gives ClientError(404, error) and 503 gives ServerError(503,
            // error); a code such as 302 falls through to UnknownError.
            response.code in 400..499 ->
                QuestionnaireApiError.ClientError(response.code, response.error)
            response.code in 500..599 ->
                QuestionnaireApiError.ServerError(response.code, response.error)
            else -> QuestionnaireApiError
                .UnknownError(Exception("Questionnaire response code return ${response.code}. Unknown code"))
        }
    } else {
        QuestionnaireApiError.NetworkError
    }

    companion object {
        private val TAG = QuestionnaireDataSource::class.java.simpleName
    }
}
