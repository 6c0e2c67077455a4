/*
 * Drives the questionnaire screen by loading field definitions or accepting preloaded ones,
 * adapting them to ChatAttribute lists, submitting answers and exposing every result as LiveData.
 * Each interactor call first sets loading to true, and its callbacks set it back to false before
 * publishing data or an error. Load and submit failures share one error LiveData, mapped by
 * adaptApiError. Values are written with .value, so the interactor callbacks must run on the main
 * thread.
 */
package ru.weldalix.chat.chatsdk.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.annimon.stream.Collectors
import com.annimon.stream.Stream

import ru.weldalix.chat.chatsdk.chatapi.dto.response.ExtraInfo
import ru.weldalix.chat.chatsdk.chatapi.model.ChatInitField
import ru.weldalix.chat.chatsdk.datasources.QuestionnaireApiError
import ru.weldalix.chat.chatsdk.interactors.IQuestionnaireInteractor
import ru.weldalix.chat.chatsdk.model.adapter.ChatInitFieldAdapter
import ru.weldalix.chat.chatsdk.model.attributes.ChatAttribute

/**
 * The constructor is internal, so code outside this module cannot create the view model directly.
 */
class QuestionnaireViewModel internal constructor(
    application: Application,
    private val questionnaireInteractor: IQuestionnaireInteractor,
    private val chatInitFieldAdapter: ChatInitFieldAdapter
): AndroidViewModel(application) {

    /**
     * The mutable holders stay private, and the observe functions hand them out read-only.
     */
    private val questionnaireAttributesLiveData = MutableLiveData<List<ChatAttribute>>()
    private val headerLiveData = MutableLiveData<String>()
    private val loadingLiveData = MutableLiveData<Boolean>()
    /**
     * LiveData keeps its last value, so a newly attached observer receives the last submit result
     * or error again.
     */
    private val questionnaireSubmitLiveData = MutableLiveData<QuestionnaireSubmitType>()
    private val questionnaireErrorLiveData = MutableLiveData<QuestionnaireViewError>()

    fun observeQuestionnaireAttributes(): LiveData<List<ChatAttribute>> = questionnaireAttributesLiveData
    fun observeTitle(): LiveData<String> = headerLiveData
    fun observeLoadingState(): LiveData<Boolean> = loadingLiveData
    fun observeSubmitLiveData(): LiveData<QuestionnaireSubmitType> = questionnaireSubmitLiveData
    fun observeErrorLiveData(): LiveData<QuestionnaireViewError> = questionnaireErrorLiveData

    /**
     * Passing preloaded attributes skips the interactor entirely and never shows loading. With
     * null, the screen fetches the fields and reports empty or failed loads as errors.
     */
    fun initViewModel(preloadedAttributes: Pair<List<ChatInitField>, ExtraInfo>? = null) {
        if (preloadedAttributes == null) {
            loadingLiveData.value = true
            questionnaireInteractor.getQuestionnaireAttributes(
                onSuccess = { onAttributesLoaded(it) },
                onEmpty = {
                    loadingLiveData.value = false
                    questionnaireErrorLiveData.value = QuestionnaireViewError.EmptyQuestionnaireError
                },
                onError = {
                    loadingLiveData.value = false
                    questionnaireErrorLiveData.value = adaptApiError(it)
                }
            )
        } else {
            // onAttributesLoaded still clears loading here even though it was never set.
            onAttributesLoaded(preloadedAttributes)
        }
    }

    /**
     * The pair's first part holds the raw fields, which are adapted into attributes, and the
     * second supplies the header used as the title. Loading is cleared before the list is
     * published.
     */
    private fun onAttributesLoaded(attributes: Pair<List<ChatInitField>, ExtraInfo>) {
        val list = chatInitFieldAdapter.adapt(attributes.first)
        loadingLiveData.value = false
        questionnaireAttributesLiveData.value = list
        headerLiveData.value = attributes.second.header
    }

    /**
     * On success, Confirm is emitted only after loading has been cleared. A failure goes through
     * the same error mapping as loading.
     */
    fun onQuestionnaireConfirm(answers: Map<String, String>) {
        loadingLiveData.value = true
        questionnaireInteractor.submitQuestionnaire(
            answers = answers,
            onComplete = {
                loadingLiveData.value = false
                questionnaireSubmitLiveData.value = QuestionnaireSubmitType.Confirm
            },
            onError = {
                loadingLiveData.value = false
                questionnaireErrorLiveData.value = adaptApiError(it)
            }
        )
    }

    /**
     * Cancelling does not call the interactor and only signals the view.
     */
    fun onQuestionnaireCancel() {
        questionnaireSubmitLiveData.value = QuestionnaireSubmitType.Cancel
    }

    /**
     * Only InputError carries per-field detail. NetworkError keeps its own kind, and any other API
     * error becomes UnknownError.
     */
    private fun adaptApiError(error: QuestionnaireApiError): QuestionnaireViewError {
        return if (error is QuestionnaireApiError.InputError) {
            // If two input errors share a field, the first one's message is kept.
            val errorsMap = Stream
                .of(error.errorsList)
                .collect(Collectors.toMap({ it.field }, { it.message}, { first, _ -> first }))!!
            // For example, errors (name, "required"), (name, "too long") and (email, "bad") give
            // {name=required, email=bad}.
            QuestionnaireViewError.InvalidInputError(errorsMap)
        } else if (error is QuestionnaireApiError.NetworkError) {
            QuestionnaireViewError.NetworkError
        } else {
            QuestionnaireViewError.UnknownError
        }
    }
}
