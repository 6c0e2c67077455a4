/*
 * Declares the visitor-side HTTP endpoints of the chat as a Retrofit interface. Each method only
 * builds an unsent Call; no request is made until the caller executes or enqueues it. The URL is
 * formed by substituting showcaseId, and for dialog operations conversationId and sometimes
 * eventId, into the path template. Welcome, authorize, history and unread routes address only a
 * showcase, while message, attachment, rating, questionnaire, typing and video-call routes also
 * address one conversation. Bodies and responses are turned into objects by whatever converter the
 * Retrofit instance was built with.
 */
package ru.weldalix.chat.chatsdk.chatapi.service;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatAttachmentRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatConversationStartRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatNewMessageRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatQuestionnaireSubmitRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatRatingRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatVideoCallRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatConversationAndAccountData;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatConversationStartResult;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatCountUnread;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatDialogEventsResponse;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebResponse;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatWelcomeDataResponse;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatWelcomeResponse;
import ru.weldalix.chat.chatsdk.chatapi.model.AuthorizeUserResponse;
import ru.weldalix.chat.chatsdk.chatapi.model.ChatConversation;
import ru.weldalix.chat.chatsdk.chatapi.model.ChatSuggestion;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile;
import ru.weldalix.chat.chatsdk.chatapi.model.showcase.ChatShowcase;

/**
 * Every path starts with a slash, so Retrofit resolves it against the host root of the base URL,
 * and any path part of that base URL is dropped.
 */
public interface ChatApiService {

    @GET("/visitor/welcome/{showcaseId}/showcase")
    Call<ChatShowcase> getShowcaseInfo(@Path("showcaseId") long showcaseId);

    /**
     * The map is sent whole as the request body, so each entry becomes one dialog attribute in the
     * converter's output.
     */
    @POST("/visitor/welcome/{showcaseId}/")
    Call<ChatWelcomeResponse> welcome(@Path("showcaseId") long showcaseId,
                                      @Body Map<String, String> dialogAttributes);

    /**
     * The start result comes wrapped in the generic ChatVisitorWebResponse envelope, unlike the
     * welcome call, which returns its own response type.
     */
    @POST("/visitor/online/start/{showcaseId}/")
    Call<ChatVisitorWebResponse<ChatConversationStartResult>> submitPrechatAndStartConversation(
            @Path("showcaseId") long showcaseId,
            @Body ChatConversationStartRequest chatConversationStartRequest);

    /**
     * Returns the raw ResponseBody without conversion, so the caller must read and close it
     * itself, and must parse the questionnaire from the bytes.
     */
    @GET("/visitor/online/dialog/{showcaseId}/{conversationId}/questionary")
    Call<ResponseBody> getQuestionnaireCall(@Path("showcaseId") long showcaseId,
                                            @Path("conversationId") long conversationId);


    @POST("/visitor/online/dialog/{showcaseId}/{conversationId}/questionary/finish")
    Call<ChatVisitorWebResponse<Void>> finishQuestionnaireCall(@Path("showcaseId") long showcaseId,
                                                               @Path("conversationId") long conversationId);

    /**
     * Posts to the same path the GET above reads from; only the HTTP method distinguishes fetching
     * the questionnaire from submitting answers.
     */
    @POST("/visitor/online/dialog/{showcaseId}/{conversationId}/questionary")
    Call<ChatVisitorWebResponse<Object>> submitQuestionnaireCall(
            @Path("showcaseId") long showcaseId,
            @Path("conversationId") long conversationId,
            @Body ChatQuestionnaireSubmitRequest questionnaireRequest
    );

    /**
     * lastEventTimestamp is a boxed Long: passing null makes Retrofit leave the query parameter
     * out of the URL entirely, instead of sending a value.
     */
    @GET("/visitor/online/dialog/{showcaseId}/{conversationId}/data")
    Call<ChatDialogEventsResponse> getDialogEvents(
            @Path("showcaseId") long showcaseId,
            @Path("conversationId") long conversationId,
            @Query("lastEventTimestamp") Long lastEventTimestamp
    );

    /**
     * On success the envelope carries the ChatDialogEvent the server created for the sent message.
     */
    @POST("/visitor/online/dialog/{showcaseId}/{conversationId}/message/")
    Call<ChatVisitorWebResponse<ChatDialogEvent>> newMessage(@Path("showcaseId") long showcaseId,
                                                             @Path("conversationId") long conversationId,
                                                             @Body ChatNewMessageRequest info
    );

    @POST("/visitor/online/dialog/{showcaseId}/{conversationId}/rate/")
    Call<ChatVisitorWebResponse<Object>> rateChat(@Path("showcaseId") long showcaseId,
                                                  @Path("conversationId") long conversationId,
                                                  @Body ChatRatingRequest info
    );

    /**
     * Takes no body parameter, so the POST goes out with an empty body and the request is
     * identified by its path alone.
     */
    @POST("/visitor/online/dialog/{showcaseId}/{conversationId}/offer-rate/")
    Call<ChatVisitorWebResponse<Object>> offerRateRequest(@Path("showcaseId") long showcaseId,
                                                          @Path("conversationId") long conversationId
    );

    @POST("/visitor/online/dialog/{showcaseId}/{conversationId}/attachment/")
    Call<ChatVisitorWebResponse<ChatDialogEvent>> sendAttachment(@Path("showcaseId") long showcaseId,
                                                                 @Path("conversationId") long conversationId,
                                                                 @Body ChatAttachmentRequest info
    );

    @Multipart
    @POST("/visitor/resource/online/dialog/{showcaseId}/{conversationId}/file/")
    Call<ChatFile> uploadFile(@Path("showcaseId") long showcaseId,
                              @Path("conversationId") long conversationId,
                              @Part MultipartBody.Part file
    );

    /**
     * Uses the same request type and response envelope as sendAttachment, and differs only in the
     * path segment.
     */
    @POST("/visitor/online/dialog/{showcaseId}/{conversationId}/voicemessage/")
    Call<ChatVisitorWebResponse<ChatDialogEvent>> newVoiceMessage(@Path("showcaseId") long showcaseId,
                                                                  @Path("conversationId") long conversationId,
                                                                  @Body ChatAttachmentRequest info
    );

    @POST("/visitor/welcome/{showcaseId}/authorize")
    Call<AuthorizeUserResponse> authorizeUser(@Path("showcaseId") long showcaseId,
                                              @Body Map<String, String> userData);

    /**
     * The response is converted into an untyped Object, so callers get only the converter's
     * generic structure, not a model class.
     */
    @POST("/visitor/welcome/{showcaseId}/setattributes")
    Call<Object> setAttributes(@Path("showcaseId") long showcaseId,
                               @Body Map<String, String> userData);

    @GET("/visitor/online/dialog/{showcaseId}/{conversationId}/info/")
    Call<ChatConversationAndAccountData> getConversation(@Path("showcaseId") long showcaseId,
                                                         @Path("conversationId") long conversationId);

    /**
     * page is inserted as a path segment, not a query parameter, so each page is a distinct URL.
     */
    @GET("/visitor/online/dialog/{showcaseId}/history/{page}")
    Call<ChatConversation> getHistoryConversation(@Path("showcaseId") long showcaseId,
                                                  @Path("page") long page);

    @GET("/visitor/online/dialog/{showcaseId}/countUnread/")
    Call<ChatCountUnread> getCountUnread(@Path("showcaseId") long showcaseId);

    @GET("/visitor/welcome/csrf")
    Call<Object> getCSRF();

    /**
     * The Void response type means any response body is discarded; only the HTTP outcome is
     * observable.
     */
    @POST("/visitor/online/dialog/{showcaseId}/{conversationId}/typing/visitor")
    Call<Void> startVisitorTyping(@Path("showcaseId") long showcaseId,
                                  @Path("conversationId") long conversationId);

    @GET("/visitor/welcome/{showcaseId}/data")
    Call<ChatWelcomeDataResponse> welcomeData(@Path("showcaseId") long showcaseId);

    /**
     * Needs an existing conversation; a null textToComplete makes Retrofit drop the query
     * parameter.
     */
    @GET("/visitor/online/dialog/{showcaseId}/{conversationId}/suggest")
    Call<ChatVisitorWebResponse<List<ChatSuggestion>>> getSuggestions(@Path("showcaseId") long showcaseId,
                                                                      @Path("conversationId") long conversationId,
                                                                      @Query("textToComplete") String textToComplete);

    /**
     * Same suggestion lookup as above, but addressed by showcase only, for use before a
     * conversation id exists.
     */
    @GET("/visitor/online/dialog/{showcaseId}/getSuggestion")
    Call<ChatVisitorWebResponse<List<ChatSuggestion>>> getSuggestionsWithoutConversation(@Path("showcaseId") long showcaseId,
                                                                                         @Query("textToComplete") String textToComplete);

    /**
     * Each call marks one event, identified by eventId in the path; marking several events needs
     * one call per event.
     */
    @POST("/visitor/online/dialog/{showcaseId}/{conversationId}/{eventId}/markDelivered/")
    Call<ChatVisitorWebResponse<Object>> markDelivered(@Path("showcaseId") long showcaseId,
                                                       @Path("conversationId") long conversationId,
                                                       @Path("eventId") long eventId);

    @POST("/visitor/online/dialog/{showcaseId}/{conversationId}/{eventId}/markRead/")
    Call<ChatVisitorWebResponse<Object>> markRead(@Path("showcaseId") long showcaseId,
                                                  @Path("conversationId") long conversationId,
                                                  @Path("eventId") long eventId);

    /**
     * The video-call routes put showcaseId directly after /visitor/ and before online/dialog, a
     * different layout from the other dialog paths.
     */
    @POST("/visitor/{showcaseId}/online/dialog/{conversationId}/call/reject")
    Call<Void> rejectVideoCall(@Path("showcaseId") long showcaseId,
                               @Path("conversationId") long conversationId);

    /**
     * The Content-Type header makes the request declare text/plain, while the ChatVideoCallRequest
     * body itself is still produced by the configured converter.
     */
    @Headers("Content-Type: text/plain")
    @POST("/visitor/{showcaseId}/online/dialog/{conversationId}/call/candidate")
    Call<Void> sendCandidateForVideoCall(@Path("showcaseId") long showcaseId,
                                         @Path("conversationId") long conversationId,
                                         @Body ChatVideoCallRequest candidate);

    @Headers("Content-Type: text/plain")
    @POST("/visitor/{showcaseId}/online/dialog/{conversationId}/call/offer")
    Call<Void> sendOfferForVideoCall(@Path("showcaseId") long showcaseId,
                                     @Path("conversationId") long conversationId,
                                     @Body ChatVideoCallRequest offer);

    /**
     * A RequestBody parameter bypasses the converter and is sent byte for byte, so the caller
     * builds the microphone state payload itself.
     */
    @Headers("Content-Type: text/plain")
    @POST("/visitor/{showcaseId}/online/dialog/{conversationId}/call/microphone")
    Call<Void> toggleMicrophoneForVideoCall(@Path("showcaseId") long showcaseId,
                                            @Path("conversationId") long conversationId,
                                            @Body RequestBody microphoneState);

    /**
     * Same contract as the microphone toggle: the caller supplies the raw RequestBody for the
     * camera state, sent as text/plain.
     */
    @Headers("Content-Type: text/plain")
    @POST("/visitor/{showcaseId}/online/dialog/{conversationId}/call/camera")
    Call<Void> toggleCameraForVideoCall(@Path("showcaseId") long showcaseId,
                                        @Path("conversationId") long conversationId,
                                        @Body RequestBody cameraState);
}
