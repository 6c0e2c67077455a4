package ru.weldalix.chat.chatsdk.chatapi;

import android.content.Context;

import java.io.EOFException;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

import ru.weldalix.chat.chatsdk.chatapi.config.Config;
import ru.weldalix.chat.chatsdk.chatapi.config.RetrofitConfig;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatAttachmentRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatConversationStartRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatNewMessageRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatQuestionnaireSubmitRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatRatingRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatUploadRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatVideoCallRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatConversationAndAccountData;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatConversationStartResult;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatCountUnread;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatDialogEventsResponse;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatQuestionnaireResponse;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebError;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebResponse;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatWelcomeDataResponse;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatWelcomeResponse;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ConversationAndEvents;
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData;
import ru.weldalix.chat.chatsdk.chatapi.model.AuthorizeUserResponse;
import ru.weldalix.chat.chatsdk.chatapi.model.ChatConversation;
import ru.weldalix.chat.chatsdk.chatapi.model.ChatSuggestion;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile;
import ru.weldalix.chat.chatsdk.chatapi.model.showcase.ChatShowcase;
import ru.weldalix.chat.chatsdk.chatapi.service.ChatApiService;

/**
 * REST API виджета
 * обязателен для использования
 */
public class ChatApi implements RetrofitConfig.CSRFGetter {

    /**
     * Key under which the CRM id is added to the authorization form. It replaces any entry with
     * the same key in the caller's data.
     */
    public static final String CRM_ID_PARAM_NAME = "crmId";

    private ChatApiService api;
    private Retrofit retrofit;
    private Config config;
    private OkHttpClient client;

    /**
     * Registers this instance as the global CSRF source held statically by RetrofitConfig, so the
     * most recently constructed ChatApi supplies tokens for every client.
     */
    public ChatApi(final Context context, Config config) {
        RetrofitConfig.setCsrfGetter(this);
        client = RetrofitConfig.getClient(context);
        this.config = config;
        retrofit = RetrofitConfig.createRetrofit(context, config.getApiHost());
        api = retrofit.create(ChatApiService.class);
    }

    /**
     * Blocking call made through execute(), so it must not run on the Android main thread. Returns
     * null when the request fails, is unsuccessful or has an empty body. Otherwise it returns the
     * body's toString(), so the token's form depends on how the converter deserialized that
     * Object.
     */
    @Override
    public String getNewCSRF() {
        try {
            Response<Object> csrfResponse = api.getCSRF().execute();
            if (csrfResponse.isSuccessful() && csrfResponse.body() != null) {
                return csrfResponse.body().toString();
            }

            return null;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * принудительно обрывает все запросы
     */
    public void cancelAllRequests() {
        // Cancels both running and queued calls on the shared client. ResponseCallback and
        // ChatVisitorWebResponseCallback stay silent for cancelled calls. The anonymous callbacks
        // in getQuestionnaireCall and getHistoryDialogEvents do not check for cancellation and
        // pass it to their failureHandler.
        client.dispatcher().cancelAll();
    }

    /**
     * Устанавливается id клиента
     * @param crmId id клиентской системы
     */
    public void setCrmId(String crmId) {
        // Stored in RetrofitConfig's static state rather than on this instance, so the value is
        // shared by every ChatApi.
        RetrofitConfig.setCrmId(crmId);
    }

    /**
     * Устанавливается токен для подтверждения клиента
     * @param token токен для проверки на стороне СОДа
     */
    public void setToken(String token) {
        // Like the CRM id, the token is kept statically in RetrofitConfig and is shared across
        // instances.
        RetrofitConfig.setToken(token);
    }


    /**
     * Получает основную информацию о демо-площадке для клиентского приложения
     * @param showcaseId id площадки
     * @param successHandler обрабатывает успешно полученный ответ
     * @param failureHandler обрабатывает неудачу
     * @return запрос, который был создан
     */
    public Call<ChatShowcase> getShowcaseInfo(long showcaseId, SuccessHandler<ChatShowcase> successHandler, FailureHandler failureHandler) {
        Call<ChatShowcase> result = api.getShowcaseInfo(showcaseId);
        result.enqueue(new ResponseCallback<>(successHandler, failureHandler));
        return result;
    }

    /**
     * Получает информацию о клиенте
     * @param showcaseId id площадки
     * @param attributes аттрибуты для идентификации клиента
     * @param successHandler обрабатывает успешно полученный ответ
     * @param failureHandler обрабатывает неудачу
     * @return запрос, который был создан
     */
    public Call<ChatWelcomeResponse> welcome(
            long showcaseId,
            Map<String, String> attributes,
            SuccessHandler<ChatWelcomeResponse> successHandler,
            FailureHandler failureHandler) {

        Call<ChatWelcomeResponse> result = api.welcome(showcaseId, attributes);
        result.enqueue(new ResponseCallback<>(successHandler, failureHandler));
        return result;
    }

    /**
     * Получение данных для подстановки клиентских значений
     * @param showcaseId id площадки
     * @param successHandler обрабатывает успешно полученный ответ
     * @param failureHandler обрабатывает неудачу
     * @return запрос к API
     */
    public Call<ChatWelcomeDataResponse> welcomeData(
            long showcaseId,
            SuccessHandler<ChatWelcomeDataResponse> successHandler,
            FailureHandler failureHandler) {

        Call<ChatWelcomeDataResponse> result = api.welcomeData(showcaseId);
        result.enqueue(new ResponseCallback<>(successHandler, failureHandler));
        return result;
    }

    /**
     * Отправка данных ответов на преавторизационную анкету и начало диалога
     * @param showcaseId id площадки
     * @param request данные заполненной анкеты
     * @param successHandler обрабатывает успешно полученный ответ
     * @param failureHandler обрабатывает неудачу
     * @return запрос, который был создан
     */
    public Call<ChatVisitorWebResponse<ChatConversationStartResult>> submitPrechatAndStartConversation(
            long showcaseId,
            ChatConversationStartRequest request,
            SuccessHandler<ChatVisitorWebResponse<ChatConversationStartResult>> successHandler,
            FailureHandler failureHandler) {
        Call<ChatVisitorWebResponse<ChatConversationStartResult>> result = api.submitPrechatAndStartConversation(showcaseId, request);
        result.enqueue(new ResponseCallback<>(successHandler, failureHandler));
        return result;
    }

    /**
     * Получение лент событий для диалога
     * @param showcaseId id площадки
     * @param conversationId id диалога
     * @param lastRead id последнего просмотренного события
     * @param successHandler обрабатывает успешно полученный ответ
     * @param failureHandler обрабатывает неудачу
     * @return получившийся запрос
     */
    public Call<ChatDialogEventsResponse> getDialogEvents(
            long showcaseId,
            long conversationId,
            Long lastRead,
            SuccessHandler<ChatDialogEventsResponse> successHandler,
            FailureHandler failureHandler) {

        Call<ChatDialogEventsResponse> result = api.getDialogEvents(showcaseId, conversationId, lastRead);
        result.enqueue(new ResponseCallback<>(successHandler, failureHandler));
        return result;
    }

    /**
     * Отправка сообщения оператору
     * @param showcaseId сид площадки, в рамках которой ведется диалог
     * @param conversationId сид диалога
     * @param request данные для отправки сообщения
     * @param successHandler обрабатывает успешно полученный ответ
     * @param failureHandler обрабатывает неудачу
     * @return получившийся запрос
     */
    public Call<ChatVisitorWebResponse<ChatDialogEvent>> newMessage(
            long showcaseId,
            long conversationId,
            ChatNewMessageRequest request,
            SuccessHandler<ChatVisitorWebResponse<ChatDialogEvent>> successHandler,
            FailureHandler failureHandler) {

        Call<ChatVisitorWebResponse<ChatDialogEvent>> result = api.newMessage(showcaseId, conversationId, request);
        result.enqueue(new ChatVisitorWebResponseCallback<>(successHandler, failureHandler));
        return result;
    }

    /**
     * Отправка голосового сообщения оператору
     * @param showcaseId сид площадки, в рамках которой ведется диалог
     * @param conversationId сид диалога
     * @param request данные для отправки вложения
     * @param successHandler обрабатывает успешно полученный ответ
     * @param failureHandler обрабатывает неудачу
     * @return получившийся запрос
     */
    public Call<ChatVisitorWebResponse<ChatDialogEvent>> newVoiceMessage(
            long showcaseId,
            long conversationId,
            ChatAttachmentRequest request,
            SuccessHandler<ChatVisitorWebResponse<ChatDialogEvent>> successHandler,
            FailureHandler failureHandler) {

        Call<ChatVisitorWebResponse<ChatDialogEvent>> result = api.newVoiceMessage(showcaseId, conversationId, request);
        result.enqueue(new ChatVisitorWebResponseCallback<>(successHandler, failureHandler));
        return result;
    }

    /**
     * Отправка вложения
     * @param showcaseId сид площадки, в рамках которой ведется диалог
     * @param conversationId сид диалога
     * @param request данные для отправки вложения
     * @param successHandler обрабатывает успешно полученный ответ
     * @param failureHandler обрабатывает неудачу
     * @return получившийся запрос
     */
    public Call<ChatVisitorWebResponse<ChatDialogEvent>> newAttachment(
            long showcaseId,
            long conversationId,
            ChatAttachmentRequest request,
            SuccessHandler<ChatVisitorWebResponse<ChatDialogEvent>> successHandler,
            FailureHandler failureHandler) {

        Call<ChatVisitorWebResponse<ChatDialogEvent>> result = api.sendAttachment(showcaseId, conversationId, request);

        result.enqueue(new ChatVisitorWebResponseCallback<>(successHandler, failureHandler));
        return result;
    }

    /**
     * Посылает оператору сигнал о начале печати клиентом
     * @param showcaseId сид площадки, на которой ведется диалог
     * @param conversationId сид диалога
     * @return запрос
     */
    public Call<Void> startVisitorTyping(long showcaseId, long conversationId) {
        Call<Void> result = api.startVisitorTyping(showcaseId, conversationId);
        // Fire-and-forget: the success and failure handlers are empty, so neither the result nor
        // an error of the typing signal reaches the caller.
        result.enqueue(new ResponseCallback<>(response -> {}, (response, e) -> {}));
        return result;
    }

    /**
     * Отправляет звонящей стороне, что посетитель готов к видеозвонку
     * @param showcaseId сид площадки, на которой ведется диалог
     * @param conversationId сид диалога
     * @param sdpOffer данные SDP-предложения
     * @return запрос
     */
    public Call<Void> sendOfferForVideoCall(long showcaseId, long conversationId, ChatVideoCallRequest sdpOffer) {
        Call<Void> result = api.sendOfferForVideoCall(showcaseId, conversationId, sdpOffer);
        // Video-call signalling results are discarded in the same way; the returned Call is the
        // only handle the caller gets.
        result.enqueue(new ResponseCallback<>(response -> {}, (response, e) -> {}));
        return result;
    }

    /**
     * Отправляет звонящей стороне, что посетитель готов к видеозвонку
     * @param showcaseId сид площадки, на которой ведется диалог
     * @param conversationId сид диалога
     * @param sdpCandidate данные SDP-кандидата
     * @return запрос
     */
    public Call<Void> sendCandidateForVideoCall(long showcaseId, long conversationId, ChatVideoCallRequest sdpCandidate) {
        Call<Void> result = api.sendCandidateForVideoCall(showcaseId, conversationId, sdpCandidate);
        result.enqueue(new ResponseCallback<>(response -> {}, (response, e) -> {}));
        return result;
    }

    /**
     * Сообщает оператору об окончании звонка
     * @param showcaseId сид площадки, на которой ведется диалог
     * @param conversationId сид диалога
     * @return запрос HTTP
     */
    public Call<Void> rejectVideoCall(long showcaseId, long conversationId) {
        Call<Void> result = api.rejectVideoCall(showcaseId, conversationId);
        result.enqueue(new ResponseCallback<>(response -> {}, (response, e) -> {}));
        return result;
    }

    /**
     * Включение/выключение микрофона
     * @param showcaseId сид площадки, на которой ведется диалог
     * @param conversationId сид диалога
     * @param enabled значение "true" или "false"
     * @return запрос HTTP
     */
    public Call<Void> toggleMicrophoneForVideoCall(long showcaseId, long conversationId, String enabled) {

        // The flag goes as a plain-text body holding exactly the string passed in, "true" or
        // "false". No check is made, so any other string is sent unchanged.
        RequestBody rbEnabled = RequestBody.create(MediaType.parse("text/plain"), enabled);
        Call<Void> result = api.toggleMicrophoneForVideoCall(showcaseId, conversationId, rbEnabled);
        result.enqueue(new ResponseCallback<>(response -> {}, (response, e) -> {}));
        return result;
    }

    /**
     * Включение/выключение камеры
     * @param showcaseId сид площадки, на которой ведется диалог
     * @param conversationId сид диалога
     * @param enabled значение "true" или "false"
     * @return запрос HTTP
     */
    public Call<Void> toggleCameraForVideoCall(long showcaseId, long conversationId, String enabled) {
        RequestBody rbEnabled = RequestBody.create(MediaType.parse("text/plain"), enabled);
        Call<Void> result = api.toggleCameraForVideoCall(showcaseId, conversationId, rbEnabled);
        result.enqueue(new ResponseCallback<>(response -> {}, (response, e) -> {}));
        return result;
    }


    /**
     * Получает информацию о веб-анкете
     * @param showcaseId сид площадки, на которой ведется диалог
     * @param conversationId сид диалога
     * @param successHandler обрабатывает успешный ответ
     * @param failureHandler обрабатывает неудачу
     * @return запрос
     */
    public Call<ResponseBody> getQuestionnaireCall(
            long showcaseId,
            long conversationId,
            SuccessHandler<ChatQuestionnaireResponse> successHandler,
            FailureHandler failureHandler) {

        // The body is read raw and converted by hand so that an empty body can count as success
        // with null rather than as a conversion failure.
        Call<ResponseBody> result = api.getQuestionnaireCall(showcaseId, conversationId);
        result.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A non-2xx response goes to failureHandler with the server's error.
                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            Converter<ResponseBody, ChatQuestionnaireResponse> converter =
                                    retrofit.responseBodyConverter(ChatQuestionnaireResponse.class, new Annotation[0]);
                            successHandler.handle(converter.convert(body));
                        } else {
                            successHandler.handle(null);
                        }
                    } else {
                        failureHandler.handle(getErrorFromResponse(response), null);
                    }
                } catch (EOFException e) {
                    successHandler.handle(null);
                } catch (IOException e) {
                    failureHandler.handle(new ErrorResponse(e.getMessage()), e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Unlike ResponseCallback, this path also reports cancelled calls to failureHandler.
                failureHandler.handle(new ErrorResponse(t.getMessage()), t);
            }
        });
        return result;
    }

    /**
     * Отправка веб-анкеты
     * @param showcaseId сид площадки, на которой ведется диалог
     * @param conversationId сид диалога
     * @param request данные заполненной анкеты
     * @param successHandler обрабатывает успешно полученный ответ
     * @param failureHandler обрабатывает неудачу
     * @return получившийся запрос
     */
    public Call<ChatVisitorWebResponse<Object>> submitQuestionnaireCall(
            long showcaseId,
            long conversationId,
            ChatQuestionnaireSubmitRequest request,
            SuccessHandler<ChatVisitorWebResponse<Object>> successHandler,
            FailureHandler failureHandler) {

        Call<ChatVisitorWebResponse<Object>> result = api.submitQuestionnaireCall(showcaseId, conversationId, request);
        result.enqueue(new ResponseCallback<>(successHandler, failureHandler));
        return result;
    }

    /**
     * Завершение диалога с заполненной веб-анкетой
     * @param showcaseId сид площадки, на которой ведется диалог
     * @param conversationId сид диалога
     * @param successHandler обрабатывает успешный ответ
     * @param failureHandler обрабатывает неудачу
     * @return получившийся запрос
     */
    public Call<ChatVisitorWebResponse<Void>> finishQuestionnaireCall(
            long showcaseId,
            long conversationId,
            SuccessHandler<ChatVisitorWebResponse<Void>> successHandler,
            FailureHandler failureHandler) {

        Call<ChatVisitorWebResponse<Void>> result = api.finishQuestionnaireCall(showcaseId, conversationId);
        result.enqueue(new ChatVisitorWebResponseCallback<>(successHandler, failureHandler));
        return result;
    }

    /**
     * Отметка о прочтении конкретного сообщения
     * @param showcaseId сид площадки, на которой ведется диалог
     * @param conversationId сид диалога
     * @param eventId сид события, для которого отмечено, что сообщение прочитано
     * @param successHandler обрабатывает успешный ответ
     * @param failureHandler обрабатывает неудачу
     * @return запрос, отдаваемый из функции
     */
    public Call<ChatVisitorWebResponse<Object>> markRead(
            long showcaseId,
            long conversationId,
            long eventId,
            SuccessHandler<ChatVisitorWebResponse<Object>> successHandler,
            FailureHandler failureHandler) {

        Call<ChatVisitorWebResponse<Object>> result = api.markRead(showcaseId, conversationId, eventId);
        result.enqueue(new ChatVisitorWebResponseCallback<>(successHandler, failureHandler));
        return result;
    }

    /**
     * Отметка о доставке конкретного сообщения
     * @param showcaseId сид площадки, на которой ведется диалог
     * @param conversationId сид диалога
     * @param eventId сид события, о котором идет речь
     * @param successHandler обрабатывает успешный ответ
     * @param failureHandler обрабатывает неудачу
     * @return получившийся запрос
     */
    public Call<ChatVisitorWebResponse<Object>> markDelivered(
            long showcaseId,
            long conversationId,
            long eventId,
            SuccessHandler<ChatVisitorWebResponse<Object>> successHandler,
            FailureHandler failureHandler) {

        Call<ChatVisitorWebResponse<Object>> result = api.markDelivered(showcaseId, conversationId, eventId);
        result.enqueue(new ChatVisitorWebResponseCallback<>(successHandler, failureHandler));
        return result;
    }

    /**
     * Получение данных о конкретном диалоге
     * @param showcaseId сид площадки, на которой ведется диалог
     * @param conversationId сид диалога
     * @param successHandler обрабатывает успешный ответ
     * @param failureHandler обрабатывает неудачу
     * @return запрос, получившийся в результате
     */
    public Call<ChatConversationAndAccountData> getConversation(
            long showcaseId,
            long conversationId,
            SuccessHandler<ChatConversationAndAccountData> successHandler,
            FailureHandler failureHandler) {

        Call<ChatConversationAndAccountData> result = api.getConversation(showcaseId, conversationId);
        result.enqueue(new ResponseCallback<>(successHandler, failureHandler));
        return result;
    }

    /**
     * Отправка оценки диалогу
     * @param showcaseId сид площадки, на которой ведется диалог
     * @param conversationId сид диалога
     * @param request данные оценки диалога
     * @param successHandler обрабатывает успешный ответ
     * @param failureHandler обрабатывает неудачу
     * @return получившийся запрос
     */
    public Call<ChatVisitorWebResponse<Object>> rateChat(
            long showcaseId,
            long conversationId,
            ChatRatingRequest request,
            SuccessHandler<ChatVisitorWebResponse<Object>> successHandler,
            FailureHandler failureHandler) {

        Call<ChatVisitorWebResponse<Object>> result = api.rateChat(showcaseId, conversationId, request);
        result.enqueue(new ChatVisitorWebResponseCallback<>(successHandler, failureHandler));
        return result;
    }

    /**
     * Запрос на предложение оценить диалог
     * @param showcaseId сид площадки, на которой ведется диалог
     * @param conversationId сид диалога
     * @param successHandler обрабатывает успешный ответ
     * @param failureHandler обрабатывает неудачу
     * @return получившийся запрос
     */
    public Call<ChatVisitorWebResponse<Object>> offerRateRequest(
            long showcaseId,
            long conversationId,
            SuccessHandler<ChatVisitorWebResponse<Object>> successHandler, FailureHandler failureHandler) {

        Call<ChatVisitorWebResponse<Object>> result = api.offerRateRequest(showcaseId, conversationId);
        result.enqueue(new ChatVisitorWebResponseCallback<>(successHandler, failureHandler));
        return result;
    }

    /**
     * Находит варианты автоматических продолжений для набираемого запроса
     * @param showcaseId сид площадки, на которой ведется диалог
     * @param conversationId сид диалога
     * @param message часть сообщения, для которого нужно продолжение
     * @param successHandler обрабатывает успешный ответ
     * @param failureHandler обрабатывает неудачу
     * @return получившийся запрос
     */
    public Call<ChatVisitorWebResponse<List<ChatSuggestion>>> getSuggestion(
            long showcaseId,
            Long conversationId,
            String message,
            SuccessHandler<ChatVisitorWebResponse<List<ChatSuggestion>>> successHandler,
            FailureHandler failureHandler) {

        Call<ChatVisitorWebResponse<List<ChatSuggestion>>> result;
        // A null conversationId selects the endpoint that asks for suggestions without a
        // conversation.
        if (conversationId != null) {
            result = api.getSuggestions(showcaseId, conversationId, message);
        } else {
            result = api.getSuggestionsWithoutConversation(showcaseId, message);
        }
        result.enqueue(new ChatVisitorWebResponseCallback<>(successHandler, failureHandler));
        return result;
    }

    /**
     * Отправка файла на сервер в рамках диалога
     * @param showcaseId сид площадки, на которой ведется диалог
     * @param conversationId сид диалога
     * @param uploadRequest данные отправляемого файла
     * @param successHandler обрабатывает успешный ответ
     * @param failureHandler обрабатывает неудачу
     * @return пойманный ответ от сервера
     */
    public Call<ChatFile> uploadFile(
            long showcaseId,
            long conversationId,
            ChatUploadRequest uploadRequest,
            SuccessHandler<ChatFile> successHandler,
            FailureHandler failureHandler) {

        // The upload request itself is the part body, under the form field "file" and with its own
        // name as the filename.
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", uploadRequest.getName(), uploadRequest);
        Call<ChatFile> result = api.uploadFile(showcaseId, conversationId, body);
        result.enqueue(new ResponseCallback<>(successHandler, failureHandler));
        return result;
    }

    /**
     * Авторизация пользователя на сервере
     * @param showcaseId id площадки
     * @param authData данные, полученные клиентом, для авторизации
     * @param successHandler обрабатывает успешно полученный ответ
     * @param failureHandler обрабатывает неудачу
     * @return получившийся запрос
     */
    public Call<AuthorizeUserResponse> authorize(
            long showcaseId,
            AuthData authData,
            SuccessHandler<AuthorizeUserResponse> successHandler,
            FailureHandler failureHandler) {

        // The CRM id and token are set globally before the request is built, so they apply to this
        // request and to all later ones, even if authorization then fails.
        String crmId = authData.getCrmId();
        setCrmId(crmId);
        setToken(authData.getToken());

        Map<String, String> data = authData.getData();
        // Copies into a new map so the caller's data is not changed by adding the CRM id. putAll
        // throws if getData() returns null.
        HashMap<String, String> resultMap = new HashMap<>();
        resultMap.putAll(data);
        // Put last, so the id from authData wins over any "crmId" key already in the data.
        resultMap.put(CRM_ID_PARAM_NAME, crmId);

        Call<AuthorizeUserResponse> result = api.authorizeUser(showcaseId, resultMap);
        result.enqueue(new ResponseCallback<>(successHandler, failureHandler));
        return result;
    }

    /**
     * Передает API данные о клиенте
     * @param showcaseId id площадки
     * @param attributes данные, полученные клиентом
     * @param successHandler обрабатывает успешно полученный ответ
     * @param failureHandler обрабатывает неудачу
     * @return получившийся запрос
     */
    public Call<Object> setAttributes(
            long showcaseId,
            Map<String, String> attributes,
            SuccessHandler<Object> successHandler,
            FailureHandler failureHandler) {
        Call<Object> result = api.setAttributes(showcaseId, attributes);
        result.enqueue(new ResponseCallback<>(successHandler, failureHandler));
        return result;
    }

    public Call<Object> callForCSRF(SuccessHandler<Object> successHandler, FailureHandler failureHandler) {
        Call<Object> result = api.getCSRF();
        result.enqueue(new ResponseCallback<>(successHandler, failureHandler));
        return result;
    }

    /**
     * Количество непрочитанных событий
     * @param showcaseId id площадки
     * @param authData данные авторизации
     * @param successHandler обрабатывает успешно полученный ответ
     * @param failureHandler обрабатывает неудачу
     */
    public void countUnread(
            long showcaseId, AuthData authData,
            SuccessHandler<ChatCountUnread> successHandler,
            FailureHandler failureHandler) {

        // Runs three requests in order: CSRF, then authorize, then the unread count. If the CSRF
        // or authorize step fails, its error goes to failureHandler. Nothing is
        // returned, so this chain cannot be cancelled by the caller except through
        // cancelAllRequests.
        callForCSRF(
                csrf -> authorize(
                    showcaseId,
                    authData,
                    response -> api.getCountUnread(showcaseId).enqueue(new ResponseCallback<>(successHandler, failureHandler)),
                    failureHandler
                ),
                failureHandler
        );
    }

    /**
     * Only a 2xx status yields a body. That body can still be null when the server sends no
     * content, which callers then treat as failure.
     */
    private <T> T getResponseBody(Response<T> response) {
        int code = response.code();
        if (200 <= code && code < 300) {
            return response.body();
        } else {
            return null;
        }
    }

    /**
     * Besides a 2xx status, the wrapper's status must be OK. Otherwise the result is null, even
     * when the HTTP call itself succeeded.
     */
    private <T> ChatVisitorWebResponse<T> getChatVisitorWebResponseBody(Response<ChatVisitorWebResponse<T>> response) {
        int code = response.code();
        if (200 <= code && code < 300) {
            ChatVisitorWebResponse<T> body = response.body();
            if (body == null || body.getStatus() != ChatVisitorWebResponse.Result.OK) {
                return null;
            }
            return body;
        } else {
            return null;
        }
    }

    /**
     * For 2xx this is null. Otherwise the error text is taken from the JSON "message" field when
     * the body parses as JSON with that field, and is the raw text if it does not. An unreadable
     * error body gives null, so failureHandler can receive a null ErrorResponse.
     */
    private <T> ErrorResponse getErrorFromResponse(Response<T> response) {
        int code = response.code();
        if (200 <= code && code < 300) {
            return null;
        } else {
            try {
                // The error body is read to the end here, so it cannot be read a second time.
                String errorText = response.errorBody().string();
                try {
                    JSONObject errorJson = new JSONObject(errorText);
                    errorText = errorJson.getString("message");
                } catch (JSONException ignored) {}

                return new ErrorResponse(errorText, code);
            } catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * For a 2xx response with a non-OK status, the first server error message is used. The result
     * is null when the error list is empty or the body is null. Non-2xx error text is passed on
     * raw, without the JSON "message" extraction used in getErrorFromResponse.
     */
    private <T> ErrorResponse getErrorFromChatVisitorWebResponse(Response<ChatVisitorWebResponse<T>> response) {
        int code = response.code();
        if (200 <= code && code < 300) {
            ChatVisitorWebResponse<T> body = response.body();
            if (body == null || body.getStatus() != ChatVisitorWebResponse.Result.OK) {
                if (body != null) {
                    List<ChatVisitorWebError> errors = body.getErrors();
                    return errors.isEmpty() ? null : new ErrorResponse(errors.get(0).getMessage(), code);
                }
            }
            return null;
        } else {
            try {
                String errorText = response.errorBody().string();
                return new ErrorResponse(errorText, code);
            } catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * Two requests in sequence: first the conversation from history, then all of its events, with
     * lastRead left null.
     */
    public void getHistoryDialogEvents(long showcaseId, long page,
                                       SuccessHandler<ConversationAndEvents> successHandler,
                                       FailureHandler failureHandler) {
        api.getHistoryConversation(showcaseId, page).enqueue(new Callback<ChatConversation>() {
            @Override
            public void onResponse(Call<ChatConversation> call, Response<ChatConversation> response) {
                ChatConversation conversation = getResponseBody(response);
                ErrorResponse errorResponse = getErrorFromResponse(response);
                if (conversation != null) {
                    // Uses the id from the server response, so the events belong to the
                    // conversation that was returned.
                    long conversationId = conversation.getId();
                    api.getDialogEvents(showcaseId, conversationId, null)
                            .enqueue(new Callback<ChatDialogEventsResponse>() {
                                @Override
                                public void onResponse(Call<ChatDialogEventsResponse> call, Response<ChatDialogEventsResponse> response) {
                                    ChatDialogEventsResponse responseBody = getResponseBody(response);
                                    ErrorResponse errorResponse = getErrorFromResponse(response);
                                    if (responseBody != null) {
                                        successHandler.handle(new ConversationAndEvents(conversation, responseBody));
                                    } else {
                                        // If the body is empty but the status is 2xx,
                                        // errorResponse is null here too.
                                        failureHandler.handle(errorResponse, null);
                                    }
                                }

                                @Override
                                public void onFailure(Call<ChatDialogEventsResponse> call, Throwable t) {
                                    failureHandler.handle(new ErrorResponse(t.getMessage()), t);
                                }
                            });
                } else {
                    // A 2xx response with an empty body counts as success with a null result and
                    // not as a failure.
                    if (errorResponse == null) {
                        successHandler.handle(null);
                    } else {
                        failureHandler.handle(errorResponse, null);
                    }
                }
            }

            @Override
            public void onFailure(Call<ChatConversation> call, Throwable t) {
                failureHandler.handle(new ErrorResponse(t.getMessage()), t);
            }
        });
    }

    /**
     * Generic callback: success only when getResponseBody returns a non-null body. Any other
     * response goes to failureHandler, whose ErrorResponse is null for an empty 2xx body.
     */
    private class ResponseCallback<T> implements Callback<T> {

        private final SuccessHandler<T> successHandler;
        private final FailureHandler failureHandler;

        public ResponseCallback(SuccessHandler<T> successHandler, FailureHandler failureHandler) {
            this.successHandler = successHandler;
            this.failureHandler = failureHandler;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            T body = getResponseBody(response);
            ErrorResponse errorResponse = getErrorFromResponse(response);
            if (body != null) {
                successHandler.handle(body);
            } else {
                failureHandler.handle(errorResponse, null);
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            // Calls cancelled through cancelAllRequests or Call.cancel are ignored, so cancelling
            // never looks like an error to the caller.
            if (call.isCanceled()) {
                return;
            }
            failureHandler.handle(new ErrorResponse(t.getMessage()), t);
        }
    }

    /**
     * Like ResponseCallback, but success also needs the wrapper status OK, and the error text comes
     * from the wrapper's error list.
     */
    private class ChatVisitorWebResponseCallback<T> implements Callback<ChatVisitorWebResponse<T>> {

        private final SuccessHandler<ChatVisitorWebResponse<T>> successHandler;
        private final FailureHandler failureHandler;

        public ChatVisitorWebResponseCallback(SuccessHandler<ChatVisitorWebResponse<T>> successHandler, FailureHandler failureHandler) {
            this.successHandler = successHandler;
            this.failureHandler = failureHandler;
        }

        @Override
        public void onResponse(Call<ChatVisitorWebResponse<T>> call, Response<ChatVisitorWebResponse<T>> response) {
            ChatVisitorWebResponse<T> body = getChatVisitorWebResponseBody(response);
            ErrorResponse errorResponse = getErrorFromChatVisitorWebResponse(response);
            if (body != null) {
                successHandler.handle(body);
            } else {
                failureHandler.handle(errorResponse, null);
            }
        }

        @Override
        public void onFailure(Call<ChatVisitorWebResponse<T>> call, Throwable t) {
            if (call.isCanceled()) {
                return;
            }
            failureHandler.handle(new ErrorResponse(t.getMessage()), t);
        }
    }

    public interface SuccessHandler<T> {
        void handle(T response);
    }

    public interface SuccessHandler2<T> {
        void handle(T response, Call<T> call);
    }

    /**
     * The response argument may be null and the throwable is null for HTTP-level failures.
     * Transport failures supply both.
     */
    public interface FailureHandler {
        void handle(ErrorResponse response, Throwable throwable);
    }

    public interface FailureHandler2<T> {
        void handle(String response, Throwable t, Call<T> call);
    }

    /**
     * The code is set only for HTTP responses and stays null for transport errors and exceptions.
     */
    public static class ErrorResponse {
        private final String error;
        private Integer code;

        public ErrorResponse(String error){
            this.error = error;
        }

        public ErrorResponse(String error, Integer code) {
            this.error = error;
            this.code = code;
        }

        public String getError(){
            return error;
        }

        public Integer getCode() {
            return code;
        }
    }

}
