/*
 * Runs one chat session against the remote chat API. start or onNewConfig fetches a CSRF token,
 * authorizes when auth data was given, then sends a welcome request that either resumes an
 * existing conversation or opens the prechat, and loads history pages. The web socket's push
 * messages are routed by their "type" field to message status updates, typing indicators, video
 * call events, showcase refreshes or a poll for new dialog events. Two lists are kept in step: raw
 * dialog events in chatEvents and adapted, displayable events in displayableChatEvents, with
 * pending messages matched to server events by guid. Results reach the UI through observables,
 * Kotlin flows, a state listener and the fragment's UI change listener.
 */
package ru.weldalix.chat.chatsdk.controller;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.annimon.stream.Stream;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.SharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;
import kotlinx.coroutines.flow.StateFlowKt;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.chatapi.ChatApi;
import ru.weldalix.chat.chatsdk.chatapi.config.Config;
import ru.weldalix.chat.chatsdk.chatapi.config.gson.GsonConfig;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatRatingRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatVideoCallRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatDialogEventsResponse;
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData;
import ru.weldalix.chat.chatsdk.chatapi.model.ChatConversation;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventType;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatFakeDialogEvent;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatAccount;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile;
import ru.weldalix.chat.chatsdk.chatapi.model.push.ChatMessageStatusPushEvent;
import ru.weldalix.chat.chatsdk.chatapi.model.push.ChatMessageStatusPushEvent.DialogEventSmall;
import ru.weldalix.chat.chatsdk.chatapi.model.showcase.ChatShowcase;
import ru.weldalix.chat.chatsdk.controller.broadcast.BroadcastManager;
import ru.weldalix.chat.chatsdk.controller.file.FileController;
import ru.weldalix.chat.chatsdk.datasources.AfterEventsHandler;
import ru.weldalix.chat.chatsdk.datasources.IQuestionnaireDataSource;
import ru.weldalix.chat.chatsdk.datasources.QuestionnaireDataSource;
import ru.weldalix.chat.chatsdk.datasources.messages.MessageSenderDataSource;
import ru.weldalix.chat.chatsdk.datasources.messages.StartConversationDataSource;
import ru.weldalix.chat.chatsdk.fragment.ChatFragment;
import ru.weldalix.chat.chatsdk.fragment.ChatFragment.ChatFragmentChangeEventType;
import ru.weldalix.chat.chatsdk.interactors.IMessageSenderInteractor;
import ru.weldalix.chat.chatsdk.interactors.IStartConversationInteractor;
import ru.weldalix.chat.chatsdk.interactors.MessageSenderInteractor;
import ru.weldalix.chat.chatsdk.interactors.StartConversationInteractor;
import ru.weldalix.chat.chatsdk.model.adapter.ChatDialogEventAdapter;
import ru.weldalix.chat.chatsdk.model.adapter.ChatInitFieldAdapter;
import ru.weldalix.chat.chatsdk.model.errors.ChatError;
import ru.weldalix.chat.chatsdk.model.errors.ConnectionError;
import ru.weldalix.chat.chatsdk.model.errors.ServerError;
import ru.weldalix.chat.chatsdk.model.event.ChatEvent;
import ru.weldalix.chat.chatsdk.model.event.ChatFakeRecord;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithButtons;
import ru.weldalix.chat.chatsdk.model.event.ChatRecord;
import ru.weldalix.chat.chatsdk.model.event.ChatVideoCallEvent;
import ru.weldalix.chat.chatsdk.model.event.FakeEvent;
import ru.weldalix.chat.chatsdk.ui.common.ShowcaseBlockedType;
import ru.weldalix.chat.chatsdk.util.ActionListenerFunction;
import ru.weldalix.chat.chatsdk.util.Utils;
import ru.weldalix.chat.chatsdk.util.rx.CacheDataUntilSubscriberDistinctObservable;
import ru.weldalix.chat.chatsdk.util.rx.CacheDataUntilSubscriberObservable;
import ru.weldalix.chat.chatsdk.util.rx.CacheDataUntilSubscriberSingleObservable;
import ru.weldalix.chat.chatsdk.util.rx.NextSubscriber;

import rx.Subscription;

public class ChatController {
    private static final String TAG = ChatController.class.getCanonicalName();
    /**
     * A Handler built with no arguments is tied to the looper of the thread that creates the
     * controller; error hiding, both typing timeouts and changeAuthData all run through it.
     */
    private final Handler handler = new Handler();
    private String appPushId;
    private Context applicationContext;
    private Context context;
    private ChatApi chatApi;
    private PrechatController prechatController;
    private InputController inputController;
    private IStartConversationInteractor startConversationInteractor;
    private IMessageSenderInteractor messageSenderInteractor;
    private IQuestionnaireDataSource questionnaireDataSource;
    private BroadcastManager broadcastManager;
    private OuterMessageObserver outerMessageObserver;
    public WebSocketController webSocketController;
    private FileController fileController;
    private String appToken;
    /**
     * Set to true when a RATE_RESPONSE event is seen in the raw events, and back to false by
     * clearDialog or when a new prechat follows a finished conversation.
     */
    private MutableStateFlow<Boolean> wasRatingGivenStateFlow;
    /**
     * Starts as true and is overwritten with the welcome response's online flag.
     */
    private MutableStateFlow<Boolean> isChatOnlineStateFlow;
    /**
     * Holds the latest showcase blocking state for the UI; see init for its buffer settings.
     */
    private MutableSharedFlow<ShowcaseBlockedType> showcaseBlockedSharedFlow;

    /**
     * UI change kinds (ERROR, BUTTONS, DIALOG, STATE) are pushed here; clearDialog swaps in a new
     * instance, so existing subscriptions stop receiving events.
     */
    private CacheDataUntilSubscriberDistinctObservable<UIChangeType> uiChangeObservable = CacheDataUntilSubscriberDistinctObservable.create();
    private ChatStateChangeListener stateChangeListener;
    private ChatFragment.ChatFragmentUIChangeListener chatFragmentUIChangeListener;
    private ActionListenerFunction authDataForcedChangeListener;
    private ChatStartedListener startedListener;

    private ChatState chatState = ChatState.NONE;

    /**
     * Null means no error is shown; showErrorMessage compares against it to avoid pushing the same
     * error twice.
     */
    private ChatError errorMessage = null;
    private String offlineModeMessage = null;
    private boolean isLoading = false;
    private boolean isPrechatInline = false;

    /**
     * Index of the next history page to request; loadHistory advances it on success, and
     * onExistingConversationFound and onPrechatSent also advance it.
     */
    private long historyPage = 0;
    /**
     * Becomes false once a history request comes back with a null response, and true again after
     * any page that is not null.
     */
    private boolean hasHistory = true;
    /**
     * Null until the first conversation update, so that first computed value always counts as a
     * change and pushes BUTTONS.
     */
    private Boolean showRouteToOperatorButton = null;

    /**
     * Zero means no conversation; the web socket handlers, polling and typing calls check for it,
     * and clearDialog sets it to -1.
     */
    private long conversationId;
    private long userId;
    private ChatConversation conversation;
    private ChatAccount operatorAccount;
    private long showcaseId;
    private ChatShowcase showcase;
    private String welcomeText;
    private boolean needRateRequest;
    private boolean isHumanAvailable;
    private boolean isRobot;
    private boolean isSuperExpert;
    private boolean isInputBlocked;
    private boolean canUseAttach;
    private long operatorAccountId;

    /**
     * Adapted events shown by the UI; the positions in NewEventsData and in message status lists
     * refer to indexes in this list.
     */
    private List<ChatEvent> displayableChatEvents = new ArrayList<>();
    /**
     * Raw events in arrival order; the last one's creation timestamp is where polling resumes, and
     * afterNewEventsSet derives the dialog state from this list only.
     */
    private List<ChatDialogEvent> chatEvents = new ArrayList<>();

    /**
     * Timestamp of the last poll; checkNewEvents compares it with the newest raw event to decide
     * whether the poll still in flight is cancelled.
     */
    private long lastEventsRequestTimestamp = 0;

    private boolean isFinished = false;
    public boolean isSendingPrechat = false;
    private Integer rating = null;

    private boolean showRateDialog = false;
    private boolean isQuestionnaireShowing = false;
    private boolean isPrechatSent = false;

    /**
     * The RATE_REQUEST event that opened the rate dialog, kept only while that request is the last
     * raw event.
     */
    private ChatDialogEvent rateRequest = null;
    private boolean chatStarted = false;
    private boolean isVideoCallActive = false;
    /**
     * Stays -1 until the welcome response supplies the limit.
     */
    private long maxFileSize = -1;
    private boolean isLoadingHistory = false;
    private boolean activityForResultMode = false;
    private boolean isAuthDataChanged = false;
    private AuthData authData;

    /**
     * Text from the latest CONVERSATION_AGENT_TYPING push; it is replaced on every such push even
     * while the indicator is already shown.
     */
    private String agentTypingText = "";
    /**
     * Carries (text, uuid) pairs queued by sendMessage; setupObserveOuterMessage hands them on to
     * the input controller.
     */
    private MutableSharedFlow<Pair<String, String>> outerSendMessageFlow;
    private CacheDataUntilSubscriberSingleObservable<NewEventsData> newEventsObservable = CacheDataUntilSubscriberSingleObservable.create();
    /**
     * The poll request last started by checkNewEvents; it is cancelled when a poll for a timestamp
     * at least as new begins.
     */
    private Call lastEventsRequest;

    public void setShowRateDialog(boolean showRateDialog) {
        this.showRateDialog = showRateDialog;
    }

    public boolean getShowRateDialog() {
        return showRateDialog;
    }

    public boolean isVideoCallActive() {
        return isVideoCallActive;
    }

    public void setVideoCallActive(boolean active) {
        isVideoCallActive = active;
    }

    /**
     * Hosts and showcase id come from the SDK's resources when no Config is passed.
     */
    public ChatController(Context context, String appToken, AuthData authData, String appPushId) {
        init(context, appToken, authData, appPushId,
            new Config(
                context.getString(R.string.nchat_api_host),
                context.getString(R.string.nchat_ws_host),
                context.getResources().getInteger(R.integer.nchat_showcase_id)
            )
        );
    }

    public ChatController(Context context, String appToken, AuthData authData, String appPushId,
                          Config config) {
        init(context, appToken, authData, appPushId, config);
    }

    /**
     * With no auth data, start takes the anonymous path: CSRF token, then the welcome request,
     * with no authorization.
     */
    public ChatController(Context context) {
        this(context, null, null, null);
    }

    /**
     * Order matters: chatApi must exist before the interactors and controllers that take it.
     * onNewConfig later replaces chatApi, the interactors, the file controller, the questionnaire
     * source and the web socket controller with ones for the new hosts.
     */
    private void init(Context context, String appToken, AuthData authData, String appPushId,
                      Config config) {
        // The application context is used for error strings and the error hide delay; the passed
        // context is kept separately for other resources.
        applicationContext = context.getApplicationContext();
        // Must run before the two controllers below, which take chatApi and the interactors it
        // creates.
        createHostClients(context, config);
        prechatController =
            new PrechatController(
                this,
                chatApi,
                new ChatInitFieldAdapter(),
                startConversationInteractor
            );
        inputController = new InputController(
            context,
            this,
            chatApi,
            startConversationInteractor,
            messageSenderInteractor
        );
        // the chat's news go to the host app as broadcasts
        broadcastManager = new BroadcastManager(this, applicationContext);

        // Replay of one with no extra buffer and DROP_OLDEST means tryEmit always succeeds and a
        // late collector still receives the latest blocking state.
        showcaseBlockedSharedFlow = SharedFlowKt.MutableSharedFlow(
                1,
                0,
                BufferOverflow.DROP_OLDEST
        );

        wasRatingGivenStateFlow = StateFlowKt.MutableStateFlow(false);
        isChatOnlineStateFlow = StateFlowKt.MutableStateFlow(true);
        // Same settings as the blocking flow: only the most recent outer message is replayed to a
        // collector that arrives later.
        outerSendMessageFlow = SharedFlowKt.MutableSharedFlow(
                1,
                0,
                BufferOverflow.DROP_OLDEST
        );
        outerMessageObserver = new OuterMessageObserver();
        showcaseId = config.getShowcaseId();

        this.appToken = appToken;
        this.appPushId = appPushId;
        this.authData = authData;
        this.context = context;
        // Nothing earlier in init reads this field; createHostClients gets the config as a
        // parameter instead.
        this.config = config;
    }


    /**
     * The clients bound to the config's hosts: chatApi, then the interactors, the file controller,
     * the web socket controller and the questionnaire source that go through them. init makes
     * them first, and onNewConfig makes them again for the new hosts.
     */
    private void createHostClients(Context context, Config config) {
        // Each client below is created anew here, so any object still holding the previous chatApi
        // keeps talking to the old hosts until it is handed the new one.
        chatApi = new ChatApi(context, config);
        startConversationInteractor = new StartConversationInteractor(
            context,
            new StartConversationDataSource(chatApi)
        );
        messageSenderInteractor = new MessageSenderInteractor(
            context,
            new MessageSenderDataSource(chatApi)
        );
        fileController = new FileController(context, config);
        // Every text frame from the socket goes to onWebSocketMessage.
        webSocketController = new WebSocketController(
            config.getWsHost(),
                this::onWebSocketMessage
        );
        questionnaireDataSource = new QuestionnaireDataSource(context, chatApi);
    }

    /**
     * Only a controller in NONE or ERROR starts; a second call while in PRECHAT or DIALOG does
     * nothing.
     */
    public void start() {
        if (chatState == ChatState.NONE || chatState == ChatState.ERROR) {
            if (authData != null) {
                authRequest(authData);
            } else {
                // Without auth data only the CSRF call precedes the welcome request; a failure
                // here sets ERROR, which lets a later start call try again.
                chatApi.callForCSRF(
                        v -> welcomeRequest(),
                        (response, throwable) -> {
                            chatState = ChatState.ERROR;
                            notifyStateChanged();
                            setLoading(false);
                            onRequestError(response, throwable);
                        }
                );
            }
        }
    }

    /**
     * Switches to new hosts while keeping auth data and the event lists, then runs the same
     * sign-in path as start but without its state check.
     */
    public void onNewConfig(Context context, Config config) {
        this.config = config;
        showcaseId = config.getShowcaseId();
        // Closing has to come before createHostClients, which replaces webSocketController; the
        // old connection would otherwise no longer be reachable.
        closeWebSocket();
        createHostClients(context, config);
        // The prechat and input controllers keep their own references, so both are given the new
        // chatApi and interactors.
        getPrechatController().setChatApi(chatApi, startConversationInteractor);
        getInputController().setChatApi(chatApi, startConversationInteractor, messageSenderInteractor);
        // Zero marks "no conversation" until the welcome response of the new host supplies one.
        setConversationId(0);

        if (authData != null) {
            authRequest(authData);
        } else {
            chatApi.callForCSRF(
                    v -> welcomeRequest(),
                    (response, throwable) -> {
                        chatState = ChatState.ERROR;
                        notifyStateChanged();

                        setLoading(false);
                        onRequestError(response, throwable);
                    }
            );
        }
    }

    /**
     * Both the CSRF call and the authorization must succeed before welcomeRequest. A failure in
     * either ends the loading and only shows a temporary error; chatState is not set to ERROR on
     * this path.
     */
    private void authRequest(AuthData authData) {
        setLoading(true);

        // The authorization call is nested in the CSRF callback so it only runs once the token
        // call has succeeded.
        chatApi.callForCSRF(v -> chatApi.authorize(showcaseId, authData, response -> {
            // The visitor id is needed later: connectWebSocket(listener) does nothing while userId
            // is still 0.
            userId = response.getAuthData().getVisitorId();

            welcomeRequest();
        }, this::onLoadingRequestError), this::onLoadingRequestError);
    }

    /**
     * Fetches the showcase again and emits a blocking state for the UI. When the blocked flag
     * turned on and neither the rate dialog nor the questionnaire is open: an assigned operator on
     * an unresolved conversation, or a visitor who got messages since the last RESOLVE, gives
     * ActiveSessionBlocked; otherwise Blocked with the showcase text. Any other change of the flag
     * emits None.
     */
    public void refreshShowcaseBlockedInfo() {
        // Read before the request, since the callback overwrites showcase and isShowcaseBlocked
        // reads it.
        boolean wasBlockedOld = isShowcaseBlocked();
        chatApi.getShowcaseInfo(showcaseId, showcase -> {
            this.showcase = showcase;
            if (isShowcaseBlocked() != wasBlockedOld) {
                if (isShowcaseBlocked() && !showRateDialog && !isQuestionnaireShowing) {
                    if (isOperatorAssignedToChat() && !isConversationResolved()) {
                        showcaseBlockedSharedFlow.tryEmit(ShowcaseBlockedType.ActiveSessionBlocked.INSTANCE);
                    } else if (!hasMessagesToVisitorInCurrentSession()) {
                        showcaseBlockedSharedFlow.tryEmit(new ShowcaseBlockedType.Blocked(this.showcase.getBlockedText()));
                    } else {
                        showcaseBlockedSharedFlow.tryEmit(ShowcaseBlockedType.ActiveSessionBlocked.INSTANCE);
                    }
                } else {
                    showcaseBlockedSharedFlow.tryEmit(ShowcaseBlockedType.None.INSTANCE);
                }
            } else if (isShowcaseBlocked()) {
                showcaseBlockedSharedFlow.tryEmit(new ShowcaseBlockedType.Blocked(this.showcase.getBlockedText()));
            }
        }, this::onRequestError);
    }

    /**
     * Sends APP_PUSH_ID as a visitor attribute and applies the welcome response: showcase, rating
     * and file limits, attach permission and the inline prechat flag, then resumes or opens a
     * conversation.
     */
    private void welcomeRequest() {
        setLoading(true);

        Map<String, String> mapAttributes = new HashMap<>();
        mapAttributes.put("APP_PUSH_ID", appPushId);
        chatApi.welcome(showcaseId, mapAttributes, response -> {
            setLoading(false);

            final boolean isOnline = response.isOnline();
            final ChatConversation conversation = response.getConversation();
            showcase = response.getShowcase();
            needRateRequest = response.isNeedRateRequest();
            maxFileSize = response.getMaxFileSize();
            isHumanAvailable = response.isHumanAvailable();
            // Attachments need both the showcase setting and an available human;
            // updateConversation later also rules them out while a robot is assigned.
            canUseAttach = showcase.getUseAttaches() && response.isHumanAvailable();
            inputController.setAttachBlocked(!canUseAttach);

            isPrechatInline = response.isInlinePrechat();
            // An existing conversation resumes in DIALOG through onExistingConversationFound;
            // otherwise the chat enters PRECHAT before history is loaded and the socket is
            // connected.
            if (conversation != null) {
                onExistingConversationFound(conversation);
                loadHistory();
            } else {
                AfterEventsHandler.INSTANCE.invokeAllAfterLoadingChatEvents();
                chatState = ChatState.PRECHAT;
                prechatController.start();
                loadHistory();
                notifyStateChanged();
                // In PRECHAT the connection listener does not start the conversation;
                // onPrechatSent connects again later with its own listener. Without a known
                // visitor id no connection is made here.
                connectWebSocket();
                AfterEventsHandler.INSTANCE.invokeAllAfterLoadingChatEvents();
            }
            // Outer messages are only observed once the welcome response has arrived.
            setupObserveOuterMessage();
            // A blocked showcase takes precedence over the offline message.
            if (isShowcaseBlocked()) {
                showcaseBlockedSharedFlow.tryEmit(new ShowcaseBlockedType.Blocked(showcase.getBlockedText()));
            } else if (!isOnline) {
                // set default offline mode message from showcase
                setOfflineMessage(showcase.getOfflineAnswerText());
            }
            isChatOnlineStateFlow.tryEmit(isOnline);
        }, this::onLoadingRequestError);
    }

    /**
     * Forwards each (text, uuid) pair from sendMessage to the input controller; pairs that arrive
     * while the chat is in PRECHAT are dropped.
     */
    private void setupObserveOuterMessage() {
        outerMessageObserver.setupObserveOuterMessage(observeOuterMessageSend(), v -> {
            if (chatState != ChatState.PRECHAT) {
                inputController.sendMessage(v.component1(), false, v.component2());
            }
            return Unit.INSTANCE;
        });
    }

    private void notifyStateChanged() {
        if (stateChangeListener != null) {
            stateChangeListener.onStateChanged(chatState);
        }
    }

    public void setStateChangeListener(ChatStateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }

    /**
     * A null text falls back to the default offline message from resources.
     */
    private void setOfflineMessage(String offlineMessage) {
        if (offlineMessage == null) {
            offlineMessage = context.getResources().getString(R.string.nchat_offline_mode_default_message);
        }

        if (!offlineMessage.equals(this.offlineModeMessage)) {
            this.offlineModeMessage = offlineMessage;
        }
    }

    /**
     * Отобразить ошибку в чате
     *
     * @param errorMessage сообщение об ошибке
     * @param isPermanent  true — постоянная ошибка, false — временная и скрывается через
     *                     nchat_error_delay миллисекунд
     */
    public void showErrorMessage(ChatError errorMessage, boolean isPermanent) {
        // The UI is notified only when the error differs from the one shown, yet the hide timer
        // below is restarted on every call.
        if (this.errorMessage == null || !this.errorMessage.equals(errorMessage)) {
            this.errorMessage = errorMessage;
            uiChangeObservable.pushEvent(UIChangeType.ERROR);
        }
        // Cancelling first means a permanent error also stops an earlier temporary error's hide
        // timer from clearing it.
        handler.removeCallbacks(errorHideMessageRunnable);
        long delay = applicationContext.getResources().getInteger(R.integer.nchat_error_delay);
        if (!isPermanent) {
            handler.postDelayed(errorHideMessageRunnable, delay);
        }
    }

    /**
     * Always pushes ERROR, even when no error was shown.
     */
    public void hideErrorMessage() {
        this.errorMessage = null;
        uiChangeObservable.pushEvent(UIChangeType.ERROR);
    }

    /**
     * Held in a field so that removeCallbacks in showErrorMessage finds the very same Runnable
     * that was posted.
     */
    private final Runnable errorHideMessageRunnable = this::hideErrorMessage;

    private void onRequestError(ChatApi.ErrorResponse response, Throwable throwable) {
        showErrorMessage(getMessageFromErrorResponse(response, throwable), false);
    }

    /**
     * Used by the loading steps (authorization, welcome), which must also clear the loading flag.
     */
    private void onLoadingRequestError(ChatApi.ErrorResponse response, Throwable throwable) {
        setLoading(false);
        onRequestError(response, throwable);
    }

    /**
     * A payload that is not JSON is ignored. optString yields an empty string when "type" is
     * missing, so such messages, like any unknown type, fall to the default branch and trigger a
     * poll for new events.
     */
    private void onWebSocketMessage(String payload) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(payload);
        } catch (JSONException e) {
            return;
        }
        String type = parsed.optString("type");
        switch (type) {
            case "TEXT_TO_SPEECH":
                handleOperatorVoiceMessages(parsed);
                break;
            case "CONVERSATION_MESSAGE_STATUS_UPDATE":
                handleMessageStatus(parsed);
                break;
            case "CONVERSATION_AGENT_TYPING":
                agentTypingText = parsed.optString("details");
                handleAgentTyping();
                break;
            case "WEBRTC_ANSWER":
                // The WebRTC handlers get the whole payload, because they parse it as a
                // ChatVideoCallEvent.
                handleVideoCallAnswer(payload);
                break;
            case "WEBRTC_CANDIDATE":
                handleVideoCallCandidate(payload);
                break;
            case "WEBRTC_REJECT":
                handleRejectForVideoCall();
                break;
            case "WEBRTC_MICROPHONE":
                handleToggleMicrophone(payload);
                break;
            case "WEBRTC_CAMERA":
                handleToggleCamera(payload);
                break;
            case "SHOWCASE_UPDATE":
                refreshShowcaseBlockedInfo();
                break;
            default:
                checkNewEvents();
                break;
        }
    }

    /**
     * The "details" string is parsed into an optional operator event and an optional visitor
     * event; each carries the newest message id and the read/deliver timestamps that apply to
     * messages up to that id.
     */
    private void handleMessageStatus(JSONObject parsed) {
        ChatMessageStatusPushEvent chatMessageStatusPushEvent =
                getObjectFromJsonString(
                        parsed.optString("details"),
                        ChatMessageStatusPushEvent.class
                );
        DialogEventSmall operatorEvent = chatMessageStatusPushEvent.getOperatorEvent();
        DialogEventSmall visitorEvent = chatMessageStatusPushEvent.getVisitorEvent();
        // A missing reference event means that direction is not updated at all.
        boolean skipOperatorMessages = operatorEvent == null;
        boolean skipVisitorMessages = visitorEvent == null;
        List<Integer> messageStatusChangedPositions = new ArrayList<>();
        // Walks from newest to oldest; for each direction the walk stops at the first message that
        // gains nothing, treating older ones as already up to date.
        for (int i = displayableChatEvents.size() - 1; i >= 0; i--) {
            ChatEvent event = displayableChatEvents.get(i);
            if (skipOperatorMessages && skipVisitorMessages) {
                break;
            }

            ChatDialogEventDirection eventDirection = event.getDirection();
            if (eventDirection == ChatDialogEventDirection.NONE) {
                continue;
            }
            boolean skipCurrentMessage;
            DialogEventSmall referenceMessage;

            if (eventDirection == ChatDialogEventDirection.TO_VISITOR) {
                skipCurrentMessage = skipOperatorMessages;
                referenceMessage = operatorEvent;
            } else {
                skipCurrentMessage = skipVisitorMessages;
                referenceMessage = visitorEvent;
            }
            if (skipCurrentMessage) {
                continue;
            }
            // Messages newer than the reference id are not covered by this status. Example:
            // visitor reference id 10 with a read timestamp and visitor messages 8, 9, 11 at
            // positions 0 to 2; 11 is skipped, 9 and 8 get the timestamp, and positions [1, 0] are
            // published.
            if (referenceMessage == null || event.getId() > referenceMessage.getId()) {
                continue;
            }
            boolean newState = false;
            if (referenceMessage.getReadTimestamp() != null && event.getReadTimestamp() == null) {
                newState = true;
                event.setReadTimestamp(referenceMessage.getReadTimestamp());
            }
            if (referenceMessage.getDeliverTimestamp() != null && event.getDeliverTimestamp() == null) {
                newState = true;
                event.setDeliverTimestamp(referenceMessage.getDeliverTimestamp());
            }
            if (!newState) {
                if (eventDirection == ChatDialogEventDirection.TO_VISITOR) {
                    skipOperatorMessages = true;
                } else {
                    skipVisitorMessages = true;
                }
                continue;
            }
            messageStatusChangedPositions.add(i);
        }
        // All changed positions go out in one list, in descending order.
        if (!messageStatusChangedPositions.isEmpty()) {
            messageStatusObservable.onNext(messageStatusChangedPositions);
        }
    }

    /**
     * Voice message ids are only queued while the socket is connected; the voice controller is
     * created on the first such message and reused after that.
     */
    private void handleOperatorVoiceMessages(JSONObject parsed) {
        String messageId = parsed.optString("details");
        if (webSocketController.getState() == WebSocketController.WebSocketState.CONNECTED) {
            if (operatorVoiceMessageController == null) {
                operatorVoiceMessageController = new OperatorVoiceMessageController(context, this);
            }
            operatorVoiceMessageController.addVoiceMessageId(messageId);
        }
    }

    private OperatorVoiceMessageController operatorVoiceMessageController;

    public void stopPlaybackOperatorVoiceMessage() {
        if (operatorVoiceMessageController != null) {
            operatorVoiceMessageController.stopPlayback();
        }
    }

    /**
     * A call while a page is still loading is ignored. The page number is captured before the
     * request so that the success callback advances from the page actually asked for.
     */
    public void loadHistory() {
        if (isLoadingHistory) return;

        long page = this.historyPage;
        isLoadingHistory = true;
        chatApi.getHistoryDialogEvents(showcaseId, page, chatDialogEventsResponse -> {
            isLoadingHistory = false;
            if (chatDialogEventsResponse != null) {
                this.historyPage = page + 1;
                onNewHistoryEvents(chatDialogEventsResponse.getEvents());
                this.hasHistory = true;
                uiChangeObservable.pushEvent(UIChangeType.BUTTONS);
            } else {
                this.hasHistory = false;
                uiChangeObservable.pushEvent(UIChangeType.BUTTONS);
            }
        }, (response, throwable) -> {
            isLoadingHistory = false;
            onRequestError(response, throwable);
        });
    }

    /**
     * Polls the server for events newer than the last raw event. Nothing happens before any raw
     * event exists, because the poll needs that event's creation timestamp.
     */
    private void checkNewEvents() {
        if (chatEvents.isEmpty()) {
            return;
        }

        ChatDialogEvent last = chatEvents.get(chatEvents.size() - 1);
        final long timestamp = last.getCreationTimestamp().getTime();

        // A newer or equal timestamp makes the poll still in flight obsolete, so it is cancelled
        // before a new one replaces it.
        if (timestamp >= lastEventsRequestTimestamp) {
            Call request = lastEventsRequest;
            if (request != null) request.cancel();
        }

        // Recorded even when there is no conversation yet and no request is sent.
        lastEventsRequestTimestamp = timestamp;

        final long conversationId = getConversationId();
        if (conversationId == 0) {
            return;
        }

        lastEventsRequest = chatApi.getDialogEvents(showcaseId, conversationId, timestamp,
            this::onNewEvents, this::onRequestError);
    }

    /**
     * With an empty display list nothing is published; otherwise buttons of older messages are
     * switched off before subscribers get the change.
     */
    public void publishEventsChange(NewEventsData newEventsData) {
        if (displayableChatEvents.isEmpty()) {
            return;
        }

        disableSelectionButtons();
        newEventsObservable.pushEvent(newEventsData);
    }

    /**
     * Выключает отображение кнопок во всех ChatMessageWithButtons, кроме последнего,
     * если диалог не завершён
     */
    private void disableSelectionButtons() {
        // Example: five events in an unfinished dialog disable positions 0 to 3 and leave the last
        // message's buttons usable; once finished, all five are disabled.
        int eventsCount = displayableChatEvents.size() - (isFinished() ? 0 : 1);
        for (int position = 0; position < eventsCount; position++) {
            ChatEvent event = displayableChatEvents.get(position);
            if (event.getType() != ChatEvent.EventType.MESSAGE_BUTTONS) {
                continue;
            }

            ChatMessageWithButtons messageWithButtons = (ChatMessageWithButtons) event;
            if (messageWithButtons.isButtonsEnabled()) {
                messageWithButtons.setButtonsEnabled(false);
            }
        }
    }

    /**
     * History events are only prepended to the display list, never to chatEvents, so they affect
     * neither the poll timestamp nor afterNewEventsSet.
     */
    private void onNewHistoryEvents(ChatDialogEventsResponse newHistoryEvents) {
        final boolean canShowRecordMessage = Utils.allowShowRecordMessage(context);
        final List<ChatEvent> displayable =
            ChatDialogEventAdapter.adapt(newHistoryEvents, true, canShowRecordMessage);

        displayableChatEvents.addAll(0, displayable);
        // Prepended events go in the second slot of NewEventsData, whereas live events from
        // onNewEvents and preMessageSubmitted use the first.
        publishEventsChange(new NewEventsData(0, displayable.size(), Collections.emptySet()));
    }

    /**
     * Reports an event as read at most once at a time: it is skipped when unknown, negative id,
     * missing conversation or showcase, already sent or already read. The flag is set before the
     * call and cleared on failure so a later call can retry.
     */
    public void markMessageRead(long messageId) {
        ChatEvent event = Stream.of(getChatEvents())
            .filter(e -> e.getId() == messageId)
            .findFirst()
            .orElse(null);

        if (event == null
            || event.getId() < 0
            || event.getConversationId() == 0
            || event.getShowcaseId() == 0
            || event.isReadSent()
            || event.getReadTimestamp() != null
        ) {
            return;
        }

        event.setReadSent(true);
        chatApi.markRead(
            event.getShowcaseId(),
            event.getConversationId(),
            event.getId(),
            response -> Stream.of(displayableChatEvents)
                .filter(chatEvent ->
                    chatEvent.getDirection() == ChatDialogEventDirection.TO_VISITOR
                        && chatEvent.getId() <= event.getId()
                        && chatEvent.isHistory() == event.isHistory()
                )
                .forEach(chatEvent -> chatEvent.setReadSent(true)),
            (response, throwable) -> event.setReadSent(false)
        );
    }

    /**
     * Same guards as markMessageRead; success needs no further step, and a failure clears the flag
     * so the next batch of events can try again.
     */
    private void markMessageDelivered(ChatEvent event) {
        if (event.getId() < 0
            || event.getConversationId() == 0
            || event.getShowcaseId() == 0
            || event.isDeliverSent()
            || event.getDeliverTimestamp() != null
        ) {
            return;
        }

        event.setDeliverSent(true);
        chatApi.markDelivered(
            event.getShowcaseId(),
            event.getConversationId(),
            event.getId(),
            response -> {
            },
            (response, throwable) -> event.setDeliverSent(false)
        );
    }

    /**
     * Merges a batch of server events into both lists, publishes the change, marks the newest
     * event as delivered, broadcasts the raw events and recomputes the dialog state. An empty
     * batch changes nothing.
     */
    private void onNewEvents(ChatDialogEventsResponse dialogEventsResponse) {
        if (dialogEventsResponse.getEvents().isEmpty()) {
            return;
        }

        // Events count as the same when a pending event's guid equals the other event's user
        // generated uid, or otherwise when the ids are equal; an event without a text view never
        // matches a pending one.
        Utils.mergeLists(
            chatEvents,
            dialogEventsResponse.getEvents(),
            (old, newEvent) -> {
                if (newEvent.isPendingMessage()) {
                    ChatFakeDialogEvent chatFakeDialogEvent = (ChatFakeDialogEvent) newEvent;
                    ChatDialogEvent.EventTextView eventTextView = old.getTextView();
                    if (eventTextView == null) {
                        return false;
                    }
                    return chatFakeDialogEvent.getGuid().equals(eventTextView.getUserGeneratedUid());
                }

                return old.getId() == newEvent.getId();
            }
        );

        List<ChatEvent> eventsToDisplay =
            ChatDialogEventAdapter.adapt(
                dialogEventsResponse,
                false,
                Utils.allowShowRecordMessage(context)
            );

        Set<Integer> removedIndexes = Utils.mergeLists(
            displayableChatEvents,
            eventsToDisplay,
            (old, newEvent) -> newEvent.isPendingMessage()
                ? ((FakeEvent) newEvent).getGuid().equals(old.getUserGeneratedUid())
                : old.getId() == newEvent.getId()
        );

        // Events that merged into existing positions are not new rows. Example: three adapted
        // events where one replaces a pending message give one index in removedIndexes, so two are
        // counted as added.
        int addedEventsCount = eventsToDisplay.size() - removedIndexes.size();

        publishEventsChange(new NewEventsData(addedEventsCount, 0, removedIndexes));
        int lastEventIndex = eventsToDisplay.size() - 1;
        if (lastEventIndex >= 0) {
            // Only the newest adapted event is reported; markMessageDelivered still skips it if it
            // is already delivered or lacks ids.
            markMessageDelivered(eventsToDisplay.get(lastEventIndex));
        }
        broadcastManager.handleEvents(dialogEventsResponse.getEvents());

        afterNewEventsSet();
    }

    /**
     * Adds a pending message to both lists before the server confirms it. The raw placeholder
     * takes the last raw event's creation time, or now when the list is empty, so the next poll
     * still starts from the same timestamp.
     */
    public void preMessageSubmitted(String guid, FakeEvent event) {
        Date date = chatEvents.isEmpty()
            ? new Date()
            : chatEvents.get(chatEvents.size() - 1).getCreationTimestamp();

        ChatDialogEvent chatFakeDialogEvent = new ChatFakeDialogEvent(guid, event.getText(), date);
        chatFakeDialogEvent.setConversationId(event.getConversationId());

        chatEvents.add(chatFakeDialogEvent);

        // The display event itself is appended and counted as one new event at the end.
        displayableChatEvents.add((ChatEvent) event);
        publishEventsChange(new NewEventsData(1, 0, Collections.emptySet()));
    }

    /**
     * Searches from the newest event, as the pending message is most likely near the end, and
     * reports only its position.
     */
    public void onMessageStateChanged(FakeEvent updatedEvent) {
        String guid = updatedEvent.getGuid();
        for (int position = displayableChatEvents.size() - 1; position >= 0; position--) {
            ChatEvent event = displayableChatEvents.get(position);
            if (event.isPendingMessage() && guid.equals(((FakeEvent) event).getGuid())) {
                messageStatusObservable.onNext(Collections.singletonList(position));
                return;
            }
        }
    }

    public void onMessageSubmitted(String guid, ChatDialogEvent dialogEvent) {
        onMessageSubmitted(guid, dialogEvent, null);
    }

    /**
     * Replaces a pending message with the confirmed server event. In each list the search runs
     * newest first; if the server event with the same id is already in the list (for example,
     * delivered by a poll first), the pending copy is removed instead of replaced, to avoid a
     * duplicate.
     */
    public void onMessageSubmitted(String guid, ChatDialogEvent dialogEvent, ChatFile file) {
        boolean eventIsSentAlready = false;
        for (int i = chatEvents.size() - 1; i >= 0; i--) {
            ChatDialogEvent event = chatEvents.get(i);
            if (event.getId() == dialogEvent.getId()) {
                eventIsSentAlready = true;
            }
            // The loop stops at the pending message, so only events after it are checked for the
            // same id.
            if (event.isPendingMessage() && guid.equals(((ChatFakeDialogEvent) event).getGuid())) {
                if (eventIsSentAlready) {
                    chatEvents.remove(i);
                } else {
                    chatEvents.set(i, dialogEvent);
                }
                break;
            }
        }

        ChatEvent eventToDisplay = ChatDialogEventAdapter.adaptSubmittedMessage(dialogEvent);
        // The flag is reset because the display list is searched separately with its own adapted
        // event.
        eventIsSentAlready = false;

        for (int i = displayableChatEvents.size() - 1; i >= 0; i--) {
            ChatEvent event = displayableChatEvents.get(i);
            if (event.getId() == eventToDisplay.getId()) {
                eventIsSentAlready = true;
            }
            if (!event.isPendingMessage() || !guid.equals(((FakeEvent) event).getGuid())) {
                continue;
            }

            if (eventIsSentAlready) {
                displayableChatEvents.remove(i);
                messageStatusObservable.onNext(Collections.singletonList(i));
            } else {
                // The replacement keeps the local recording data so playback works without
                // fetching the file again.
                ChatEvent newEventToDisplay = onReplacePendingMessageWithSubmitted((FakeEvent)event, eventToDisplay, file);
                displayableChatEvents.set(i, newEventToDisplay);
                messageStatusObservable.onNext(Collections.singletonList(i));
            }
            return;
        }
    }

    /**
     * For a voice record, copies the pending record's id, source uri, duration and the uploaded
     * file onto the server event; other event kinds are returned unchanged.
     */
    private ChatEvent onReplacePendingMessageWithSubmitted(
        FakeEvent fakeEvent,
        ChatEvent eventToDisplay,
        ChatFile outFile
    ) {
        if (eventToDisplay instanceof ChatRecord) {
            // When the confirmed event is a record, the pending event is assumed to be a
            // ChatFakeRecord; the cast fails otherwise.
            ChatFakeRecord fakeRecord = (ChatFakeRecord) fakeEvent;
            ChatRecord chatRecord = (ChatRecord) eventToDisplay;
            chatRecord.setFakeRecordId(fakeRecord.getId());
            chatRecord.setSourceUri(fakeRecord.getSourceUri());
            chatRecord.setSourceFile(outFile);
            chatRecord.setDurationMillis(fakeRecord.getDurationMillis());
        }
        return eventToDisplay;
    }

    /**
     * Marks the pending message as failed and reports its position; an unknown guid does nothing.
     */
    public void onMessageSubmitFailed(String guid) {
        for (int i = displayableChatEvents.size() - 1; i >= 0; i--) {
            ChatEvent event = displayableChatEvents.get(i);
            if (event.isPendingMessage() && guid.equals(((FakeEvent) event).getGuid())) {
                FakeEvent fakeEvent = ((FakeEvent) event);
                fakeEvent.setFailed(true);
                messageStatusObservable.onNext(Collections.singletonList(i));
                return;
            }
        }
    }

    /**
     * Removes the pending message and reports the index it occupied; an unknown guid does nothing.
     */
    public void onMessageSubmitDelete(String guid) {
        for (int i = displayableChatEvents.size() - 1; i >= 0; i--) {
            ChatEvent event = displayableChatEvents.get(i);
            if (event.isPendingMessage() && guid.equals(((FakeEvent) event).getGuid())) {
                displayableChatEvents.remove(i);
                messageStatusObservable.onNext(Collections.singletonList(i));
                return;
            }
        }
    }

    /**
     * Derives the dialog state from the raw events. The newest-first scan picks the newest
     * message-like event, the newest message or rate request, and the newest rate response; any
     * rate response records that a rating was given, and any RESOLVE event marks the dialog
     * finished.
     */
    private void afterNewEventsSet() {
        if (this.chatEvents.size() == 0) {
            return;
        }

        ChatDialogEvent lastChatDialogEvent = chatEvents.get(chatEvents.size() - 1);
        ChatDialogEvent lastTextChatDialogEvent = null;
        ChatDialogEvent lastRequestChatDialogEvent = null;
        ChatDialogEvent ratingValueMessage = null;

        for (int i = chatEvents.size() - 1; i >= 0; i--) {
            ChatDialogEvent dialogEvent = chatEvents.get(i);

            switch (dialogEvent.getType()) {
                case TEXT:
                case SELECTION_ANSWER:
                case SELECTION:
                case ATTACH:
                    if (lastRequestChatDialogEvent == null) {
                        lastRequestChatDialogEvent = dialogEvent;
                    }
                    if (lastTextChatDialogEvent == null) {
                        lastTextChatDialogEvent = dialogEvent;
                    }
                    break;
                case RATE_REQUEST:
                    if (lastRequestChatDialogEvent == null) {
                        lastRequestChatDialogEvent = dialogEvent;
                    }
                    break;
                case RATE_RESPONSE:
                    wasRatingGivenStateFlow.tryEmit(true);

                    if (ratingValueMessage == null) {
                        ratingValueMessage = dialogEvent;
                    }
                    break;
                case RESOLVE:
                    setFinished(true);
                    break;
            }
        }

        // Asynchronous: its callback calls this method again only on the first load or when the
        // operator changes, so the two do not loop.
        updateConversation();

        // Input is only blocked in an unfinished dialog; finishing always unlocks it.
        boolean isInputBlocked = false;
        if (!isFinished) {
            isInputBlocked = lastTextChatDialogEvent != null
                && lastTextChatDialogEvent.getTextView() != null
                && lastTextChatDialogEvent.getTextView().getButtonsBlockText();

            ChatDialogEventDirection lastRequestChatDialogDirection = lastRequestChatDialogEvent == null
                ? ChatDialogEventDirection.NONE
                : lastRequestChatDialogEvent.getDirection();

            if (lastRequestChatDialogDirection == ChatDialogEventDirection.FROM_VISITOR) {
                //ожидание ответа от оператора/робота,
                // когда последнее сообщение в чате отправлено посетителем
                boolean isRobotProcessed = conversation != null && conversation.getRobotProcessed();
                boolean isHumanProcessed = conversation != null && conversation.getLastAssignedAccountId() != 0;

                // While the visitor waits for a reply not yet handled by a robot, input is blocked
                // if the operator is a robot or an expert, or if the server forbade typing;
                // this.isInputBlocked is the field, not the local variable.
                if (!isRobotProcessed && (isRobot || isSuperExpert || this.isInputBlocked)) {
                    isInputBlocked = true;
                }
            }

            // An operator or robot message was last, so the typing indicator is cleared and its
            // pending timeout cancelled.
            if (lastRequestChatDialogDirection == ChatDialogEventDirection.TO_VISITOR && chatFragmentUIChangeListener != null) {
                isAgentTyping = false;
                handler.removeCallbacks(agentFinishTyping);
                chatFragmentUIChangeListener.onEvent(ChatFragmentChangeEventType.AGENT_FINISH_TYPING);
            }

            if (ratingValueMessage != null) {
                ChatDialogEvent.EventTextView ratingValueMessageTextView = ratingValueMessage.getTextView();
                // The rating is read from the rate response text as an integer; a missing text
                // view or text gives null.
                rating = ratingValueMessageTextView != null && ratingValueMessageTextView.getText() != null
                    ? Integer.valueOf(ratingValueMessage.getTextView().getText())
                    : null;
            }
        }

        // A rate request as the last raw event opens the rate dialog once; a later call while it
        // is already open pushes nothing. Any other last event closes it without a push.
        if (lastChatDialogEvent.getType() == ChatDialogEventType.RATE_REQUEST && !showRateDialog) {
            showRateDialog = true;
            rateRequest = lastChatDialogEvent;
            uiChangeObservable.pushEvent(UIChangeType.DIALOG);
        } else if (lastChatDialogEvent.getType() != ChatDialogEventType.RATE_REQUEST) {
            showRateDialog = false;
            rateRequest = null;
        }

        inputController.setInputBlocked(isInputBlocked, !canUseAttach);

        // A finished dialog closes the socket unless a rating is expected and not yet given; in
        // that case it stays open.
        if (isFinished) {
            if (!needRateRequest) {
                closeWebSocket();
            } else if (wasRatingGiven()) {
                closeWebSocket();
            }
        }
    }

    /**
     * Resumes a conversation from the welcome response: the socket starts or re-polls the
     * conversation once connected, and the state moves to DIALOG.
     */
    private void onExistingConversationFound(ChatConversation conversation) {
        this.conversation = conversation;
        userId = conversation.getVisitorId();
        setConversationId(conversation.getId());
        connectWebSocket(userId, newState -> {
            if (newState == WebSocketController.WebSocketState.CONNECTED) {
                startConversation();
            }
            uiChangeObservable.pushEvent(UIChangeType.STATE);
        });
        // On a fresh controller this moves the page from 0 to 1 before welcomeRequest calls
        // loadHistory.
        historyPage++;
        chatState = ChatState.DIALOG;
        this.notifyStateChanged();
    }

    /**
     * Refreshes conversation and operator from the server, then recomputes robot, expert, typing
     * and attach flags and the route-to-operator button.
     */
    private void updateConversation() {
        chatApi.getConversation(showcaseId, getConversationId(), response -> {
                ChatConversation newChatConversation = response.getChatConversation();
                ChatAccount newOperatorAccount = response.getAccount();
                boolean canTypeMessages = response.isCanTypeMessages();
                ChatConversation currentConversation = conversation;

                conversation = newChatConversation;
                operatorAccount = newOperatorAccount;
                long accountId = operatorAccount != null ? operatorAccount.getAccountId() : 0;
                long oldAccountId = operatorAccountId;
                if (operatorAccount != null) {
                    if (operatorAccount.isRobot()) {
                        isRobot = true;
                    } else {
                        isRobot = false;
                    }
                    // Both SUPER_EXPERT and EXPERT roles count as experts, which afterNewEventsSet
                    // uses to block input while the visitor waits.
                    isSuperExpert = "SUPER_EXPERT".equals(operatorAccount.getRole().name())
                        || "EXPERT".equals(operatorAccount.getRole().name());
                    operatorAccountId = accountId;
                } else {
                    isRobot = false;
                    isSuperExpert = false;
                    operatorAccountId = 0;
                }
                isInputBlocked = !canTypeMessages;
                // Unlike welcomeRequest, an assigned robot also rules out attachments here.
                canUseAttach = showcase.getUseAttaches() && !isRobot && isHumanAvailable;

                inputController.setAttachBlocked(!canUseAttach);

                boolean hasConversation = currentConversation != null;
                boolean visitorProcessed = isRobot;
                boolean isFinished = this.isFinished;
                boolean routeToOperatorRecommended = newChatConversation.getRecommendToReroute();
                boolean sholdShowButton = showcase.getRouteToOperatorAlreadyAvailable() || routeToOperatorRecommended;
                // The button is offered only while a robot handles the visitor, the dialog is
                // unfinished and a human is available, and either the showcase always allows
                // routing or the conversation recommends it.
                boolean showRouteToOperatorButton = sholdShowButton && visitorProcessed && !isFinished && isHumanAvailable;
                if (this.showRouteToOperatorButton == null
                    || this.showRouteToOperatorButton != showRouteToOperatorButton) {
                    this.showRouteToOperatorButton = showRouteToOperatorButton;
                    uiChangeObservable.pushEvent(UIChangeType.BUTTONS);
                }

                // Example: operator account 0 changing to 42 notifies OPERATOR_CHANGE and re-runs
                // afterNewEventsSet with the new flags; 42 staying 42 does neither.
                if (!hasConversation || oldAccountId != accountId) {
                    // first load conversation or account changed
                    if (chatFragmentUIChangeListener != null) {
                        chatFragmentUIChangeListener.onEvent(ChatFragmentChangeEventType.OPERATOR_CHANGE);
                    }
                    afterNewEventsSet();
                }

            AfterEventsHandler.INSTANCE.invokeAllAfterLoadingChatEvents();

        }, this::onRequestError);
    }

    /**
     * Sends the rating; on success a finished dialog shows the questionnaire and an unfinished one
     * only hides the rating view. Nothing is shown without a fragment listener.
     */
    public void rateDialog(int rate) {
        chatApi.rateChat(showcaseId, getConversationId(), new ChatRatingRequest(rate), aVoid -> {
            if (chatFragmentUIChangeListener != null) {
                chatFragmentUIChangeListener.onEvent(ChatFragmentChangeEventType.RATING);

                if (isFinished()) {
                    chatFragmentUIChangeListener.onEvent(ChatFragmentChangeEventType.QUESTIONNAIRE_SHOW);

                    isQuestionnaireShowing = true;
                } else {
                    chatFragmentUIChangeListener.onEvent(ChatFragmentChangeEventType.HIDE_RATING);
                }
            }
        }, this::onRequestError);
    }

    /**
     * Without a fragment listener nothing changes, not even showRateDialog.
     */
    public void rateDialogCancel() {
        if (chatFragmentUIChangeListener != null) {
            showRateDialog = false;
            chatFragmentUIChangeListener.onEvent(ChatFragmentChangeEventType.RATING_CANCEL);
            chatFragmentUIChangeListener.onEvent(ChatFragmentChangeEventType.HIDE_RATING);

        }
    }

    public ChatState getChatState() {
        return chatState;
    }

    public PrechatController getPrechatController() {
        return prechatController;
    }

    public ChatShowcase getShowcase() {
        return showcase;
    }

    public long getShowcaseId() {
        return showcaseId;
    }

    public List<ChatEvent> getChatEvents() {
        return displayableChatEvents;
    }

    public long getConversationId() {
        return conversationId;
    }

    private void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public boolean isShowRouteToOperatorButton() {
        return showRouteToOperatorButton != null && showRouteToOperatorButton;
    }

    public InputController getInputController() {
        return inputController;
    }

    public Subscription subscribeToNewEvents(NextSubscriber<NewEventsData> subscriber) {
        return newEventsObservable.subscribe(subscriber);
    }

    public Subscription subscribeToUiChanges(NextSubscriber<UIChangeType> subscriber) {
        return uiChangeObservable.subscribe(subscriber);
    }

    private CacheDataUntilSubscriberObservable<Integer> messageStatusObservable = CacheDataUntilSubscriberObservable.create();

    public Subscription subscribeToMessageStatuses(NextSubscriber<List<Integer>> subscriber) {
        return messageStatusObservable.subscribe(subscriber);
    }

    public boolean isShowRateDialog() {
        return showRateDialog;
    }

    public boolean isHasHistory() {
        return hasHistory;
    }

    public String getWelcomeText() {
        return welcomeText;
    }

    public boolean isPrechatInline() {
        return isPrechatInline;
    }

    /**
     * Inline prechat skips the PRECHAT state and moves straight to DIALOG with the given welcome
     * text.
     */
    public void setPrechatInline(String welcomeText) {
        isPrechatInline = true;
        this.welcomeText = welcomeText;
        chatState = ChatState.DIALOG;
        this.notifyStateChanged();
    }

    public boolean isRobot() {
        return isRobot;
    }

    /**
     * Counts raw events of every message type in both directions.
     */
    public long getTextMessageCount() {
        return Stream.of(chatEvents)
            .filter(event -> event.getType().isMessageEventType())
            .count();
    }

    /**
     * Looks back only to the last RESOLVE. Example: raw events [message to visitor, RESOLVE,
     * message from visitor] give false, because the RESOLVE is reached before any message to the
     * visitor.
     */
    public boolean hasMessagesToVisitorInCurrentSession() {
        long visitorMessageCount = getTextMessageCount();
        if (visitorMessageCount == 0) {
            return false;
        }

        for (int i = chatEvents.size() - 1; i >= 0; i--) {
            ChatDialogEvent event = chatEvents.get(i);
            if (event.getType().isMessageEventType()
                && event.getDirection() == ChatDialogEventDirection.TO_VISITOR) {
                return true;
            } else if (event.getType() == ChatDialogEventType.RESOLVE) {
                return false;
            }
        }

        return false;
    }

    public ChatDialogEvent getRateRequest() {
        return rateRequest;
    }

    /**
     * Also requires a conversation id other than 0, so a started flag left over from an earlier
     * session alone is not enough.
     */
    public boolean isChatStarted() {
        return chatStarted && getConversationId() != 0;
    }

    public WebSocketController.WebSocketState getState() {
        return webSocketController.getState();
    }

    public boolean isFinished() {
        return isFinished;
    }

    /**
     * Finishing unlocks input, so the visitor's next message starts a new conversation
     * (InputController.chatShouldBeStarted). A questionnaire is fetched only if a rating was given and
     * none is shown yet; DIALOG_FINISH is sent on every outcome, including an empty result or an
     * error.
     */
    public void setFinished(boolean finished) {
        isFinished = finished;
        if (finished) {
            // The attach rule here ignores isRobot, because the next message starts a new
            // conversation.
            canUseAttach = showcase.getUseAttaches() && isHumanAvailable;
            isInputBlocked = false;
            inputController.setInputBlocked(false, !canUseAttach);
            inputController.setHidden(false);

            if (chatFragmentUIChangeListener != null) {
                if (wasRatingGiven() && !isQuestionnaireShowing) {
                    questionnaireDataSource.getQuestionnaireAttributes(showcaseId, getConversationId(), (attributePairs) -> {
                        chatFragmentUIChangeListener.onEvent(ChatFragmentChangeEventType.QUESTIONNAIRE_SHOW, attributePairs);
                        chatFragmentUIChangeListener.onEvent(ChatFragmentChangeEventType.DIALOG_FINISH);

                        isQuestionnaireShowing = true;
                        return Unit.INSTANCE;
                    },() -> {
                        chatFragmentUIChangeListener.onEvent(ChatFragmentChangeEventType.DIALOG_FINISH);
                        return Unit.INSTANCE;
                    }, (throwable) -> {
                        chatFragmentUIChangeListener.onEvent(ChatFragmentChangeEventType.DIALOG_FINISH);
                        return Unit.INSTANCE;
                    });
                } else {
                    chatFragmentUIChangeListener.onEvent(ChatFragmentChangeEventType.DIALOG_FINISH);
                }
            }
        }
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * The listener is notified on every call, even when the value does not change.
     */
    public void setLoading(boolean loading) {
        isLoading = loading;
        if (chatFragmentUIChangeListener != null) {
            chatFragmentUIChangeListener.onEvent(ChatFragmentChangeEventType.LOADING);
        }
    }

    public ChatFragment.ChatFragmentUIChangeListener getChatFragmentUIChangeListener() {
        return chatFragmentUIChangeListener;
    }

    public void setChatFragmentUIChangeListener(ChatFragment.ChatFragmentUIChangeListener chatFragmentUIChangeListener) {
        this.chatFragmentUIChangeListener = chatFragmentUIChangeListener;
    }

    public void preDestroy() {
        closeWebSocket();
    }

    /**
     * Resets every per-session field so authorization can start from scratch. Requests are
     * cancelled and the socket closed first; the observables are replaced, so subscribers must
     * subscribe again, and authDataForcedChangeListener is then called.
     */
    private void clearDialog() {
        chatApi.cancelAllRequests();
        closeWebSocket();

        chatState = ChatState.NONE;

        chatEvents.clear();
        displayableChatEvents.clear();
        chatStarted = false;

        errorMessage = null;
        isLoading = false;
        isPrechatInline = false;

        // -1 still passes the checks against 0 elsewhere; only offerRateRequest tests for -1.
        setConversationId(-1);
        userId = -1;
        historyPage = 0;
        hasHistory = true;

        conversation = null;
        operatorAccount = null;
        needRateRequest = false;
        isHumanAvailable = false;
        isRobot = false;
        isSuperExpert = false;
        isInputBlocked = false;
        showRouteToOperatorButton = null;
        canUseAttach = false;

        operatorAccountId = -1;
        lastEventsRequest = null;
        lastEventsRequestTimestamp = 0;
        isFinished = false;
        wasRatingGivenStateFlow.tryEmit(false);
        showRateDialog = false;
        isPrechatSent = false;
        rateRequest = null;

        welcomeText = null;

        uiChangeObservable = CacheDataUntilSubscriberDistinctObservable.create();
        newEventsObservable = CacheDataUntilSubscriberSingleObservable.create();
        messageStatusObservable = CacheDataUntilSubscriberObservable.create();

        if(authDataForcedChangeListener != null) {
            authDataForcedChangeListener.onAction();
        }

        this.notifyStateChanged();
    }

    /**
     * Posted to the handler and ignored when the session began without auth data; otherwise the
     * dialog is cleared, the change is flagged for isAuthDataChanged, and authorization restarts
     * with the new data.
     */
    public void changeAuthData(AuthData newAuthData) {
        handler.post(() -> {
            if (authData != null) {
                isAuthDataChanged = true;
                clearDialog();

                authData = newAuthData;
                authRequest(newAuthData);
            }
        });
    }

    private void connectWebSocket(final long visitorId, WebSocketController.WebSocketConnectionListener listener) {
        webSocketController.connect(visitorId, listener);
    }

    /**
     * No connection is attempted while the visitor id is unknown (0).
     */
    public void connectWebSocket(WebSocketController.WebSocketConnectionListener listener) {
        if (userId != 0) {
            webSocketController.connect(userId, listener);
        }
    }

    /**
     * A connection in PRECHAT only refreshes the UI state; in other states it starts the
     * conversation or polls for missed events.
     */
    public void connectWebSocket() {
        connectWebSocket(newState -> {
            if (newState == WebSocketController.WebSocketState.CONNECTED
                    && chatState != ChatState.PRECHAT) {
                startConversation();
            }

            uiChangeObservable.pushEvent(UIChangeType.STATE);
        });
    }

    public void closeWebSocket() {
        webSocketController.closeSocket();
    }

    public ChatApi getChatApi() {
        return chatApi;
    }

    public FileController getFileController() {
        return fileController;
    }

    public String getAppPushId() {
        return appPushId;
    }

    /**
     * The listener is told about the new id, and a non-null id is also sent to the server as an
     * attribute with its result ignored.
     */
    public void setAppPushId(String appPushId) {
        this.appPushId = appPushId;
        if (chatFragmentUIChangeListener != null) {
            chatFragmentUIChangeListener.onEvent(ChatFragmentChangeEventType.APP_PUSH_ID);
        }
        if (appPushId != null) {
            Map<String, String> params = new HashMap<>();
            params.put("APP_PUSH_ID", appPushId);
            // config.getShowcaseId() matches showcaseId, since init and onNewConfig set both from
            // the same config.
            chatApi.setAttributes(
                    config.getShowcaseId(),
                    params,
                    ignored -> {},
                    (response, throwable) -> {}
            );
        }
    }

    public ChatAccount getOperatorAccount() {
        return operatorAccount;
    }

    public boolean isOperatorAssignedToChat() {
        return conversation != null && conversation.getOperatorAssigned();
    }

    private boolean isConversationResolved() {
        return conversation != null && conversation.getResolved();
    }

    public ChatError getErrorMessage() {
        return errorMessage;
    }

    public String getOfflineModeMessage() {
        return offlineModeMessage;
    }

    /**
     * Maps a failed request to a UI error. A socket timeout gives a connection error with the
     * generic text; HTTP 403 becomes a connection error saying the user is blocked, HTTP 503 a
     * server error, and otherwise the server's error text, the throwable's message or an empty
     * unknown error is used.
     */
    public ChatError getMessageFromErrorResponse(ChatApi.ErrorResponse response, Throwable throwable) {
        String message = applicationContext.getString(R.string.nchat_error_try_again_later);

        if (throwable instanceof SocketTimeoutException) {
            return new ConnectionError(message);
        }

        ChatError error;
        if (response != null) {
            if (response.getCode() != null && response.getCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                error = new ConnectionError(applicationContext.getString(R.string.nchat_user_blocked));
            } else if (response.getCode() != null && response.getCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
                error = new ServerError(applicationContext.getString(R.string.nchat_error_service_unavailable));
            } else if (response.getError() != null && !response.getError().isEmpty()) {
                error = new ru.weldalix.chat.chatsdk.model.errors.UnknownError(response.getError());
            } else {
                error = new ru.weldalix.chat.chatsdk.model.errors.UnknownError();
            }
        } else if (throwable != null) {
            Log.d(TAG, "getMessageFromErrorResponse: " + throwable.getMessage());
            error = new ru.weldalix.chat.chatsdk.model.errors.UnknownError(throwable.getMessage());
        } else {
            error = new ru.weldalix.chat.chatsdk.model.errors.UnknownError();
        }

        // Always logs the generic "try again later" text, whichever error was built.
        Log.d(TAG, "getMessageFromErrorResponse: " + message);
        return error;
    }

    public void setAuthDataForcedChangeListener(ActionListenerFunction authDataForcedChangeListener) {
        this.authDataForcedChangeListener = authDataForcedChangeListener;
    }

    /**
     * Only asks the server for a rate request in DIALOG with a conversation id other than -1 and a
     * loaded conversation; the response is ignored.
     */
    public void offerRateRequest() {
        long conversationId = getConversationId();
        if (chatState == ChatState.DIALOG && conversationId != -1L && this.conversation != null) {
            chatApi.offerRateRequest(showcaseId, conversationId, response -> {
                // nothing
            }, this::onRequestError);
        }
    }

    public void setActivityForResultMode(boolean mode) {
        activityForResultMode = mode;
    }

    public Flow<ShowcaseBlockedType> observeShowcaseBlocked() {
        return showcaseBlockedSharedFlow;
    }

    public MutableSharedFlow<ShowcaseBlockedType> getShowcaseBlockedSharedFlow() {return showcaseBlockedSharedFlow;}

    public boolean isShowcaseBlocked() {
        return showcase != null && showcase.getBlocked();
    }

    public boolean isNotActivityResultMode() {
        return !activityForResultMode;
    }

    public boolean isAuthDataChanged() {
        return isAuthDataChanged;
    }

    public void setAuthDataChanged(boolean authDataChanged) {
        isAuthDataChanged = authDataChanged;
    }

    public String getApiHost() {
        return config.getApiHost();
    }

    public void routeToOperator(){}

    public boolean isNeedRateRequest() {
        return needRateRequest;
    }

    public Flow<Boolean> observeRatingGiven() {
        return wasRatingGivenStateFlow;
    }

    public Flow<Boolean> observeChatIsOnline() {
        return isChatOnlineStateFlow;
    }

    /**
     * A null flow value counts as no rating given.
     */
    public boolean wasRatingGiven() {
        Boolean ratingGiven = wasRatingGivenStateFlow.getValue();
        return ratingGiven != null ? ratingGiven : false;
    }

    /**
     * A null flow value counts as offline.
     */
    public boolean isChatOnline() {
        Boolean isOnline = isChatOnlineStateFlow.getValue();
        return isOnline != null ? isOnline : false;
    }

    public Integer getRating() {
        return rating;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * Set in init and replaced by onNewConfig; used for the API host and the push id attribute.
     */
    private Config config;
    /**
     * Posted five seconds after the agent starts typing; afterNewEventsSet removes it early when
     * an operator message arrives.
     */
    private Runnable agentFinishTyping = () -> {
        isAgentTyping = false;
        if (chatFragmentUIChangeListener != null) {
            chatFragmentUIChangeListener.onEvent(ChatFragmentChangeEventType.AGENT_FINISH_TYPING);
        }
    };

    private boolean isAgentTyping = false;
    private boolean isTyping = false;
    /**
     * Resets the throttle so startVisitorTyping can notify the server again.
     */
    private Runnable stopTyping = () -> isTyping = false;

    public void setStartedListener(ChatStartedListener startedListener) {
        this.startedListener = startedListener;
    }

    /**
     * The first connection starts the conversation; later reconnections only poll for events
     * missed while disconnected.
     */
    private void startConversation() {
        if (chatStarted) {
            checkNewEvents();
        } else {
            chatStarted = true;
            onChatStarted();
        }
    }

    /**
     * Binds the controller to the conversation created by the prechat. If the previous
     * conversation was finished, its raw events and per-conversation flags are reset and the
     * socket is closed first, while the displayed messages stay in place. The new socket listener
     * starts the conversation once connected.
     */
    void onPrechatSent(final long conversationId, final long userId) {
        if (isFinished) {
            conversation = null;
            operatorAccount = null;
            isRobot = false;
            isSuperExpert = false;
            isInputBlocked = false;
            showRouteToOperatorButton = null;
            canUseAttach = showcase.getUseAttaches() && isHumanAvailable;
            operatorAccountId = 0;
            chatEvents.clear();
            lastEventsRequest = null;
            lastEventsRequestTimestamp = 0;
            isFinished = false;
            wasRatingGivenStateFlow.tryEmit(false);
            showRateDialog = false;
            rateRequest = null;
            chatStarted = false;
            setActivityForResultMode(false);
            closeWebSocket();
        }
        isPrechatSent = true;
        this.userId = userId;
        setConversationId(conversationId);
        connectWebSocket(userId, newState -> {
            if (newState == WebSocketController.WebSocketState.CONNECTED) {
                startConversation();
            }
            uiChangeObservable.pushEvent(UIChangeType.STATE);
        });
        historyPage++;

        if (chatFragmentUIChangeListener != null) {
            chatFragmentUIChangeListener.onEvent(ChatFragmentChangeEventType.PRECHAT_SENT);
        }
    }

    /**
     * Moves to DIALOG, loads all events of the conversation (null timestamp) when one exists, and
     * broadcasts the start even when the id is 0.
     */
    private void onChatStarted() {
        chatState = ChatState.DIALOG;
        this.notifyStateChanged();
        long conversationId = getConversationId();
        if (conversationId != 0) {
            chatApi.getDialogEvents(showcaseId, conversationId, null, this::onNewEvents, this::onRequestError);
        }
        broadcastManager.handleStartDialog(conversationId);
        if (startedListener != null) {
            startedListener.onChatStarted();
        }
    }

    public void rejectVideoCall() {
        chatApi.rejectVideoCall(showcaseId, conversationId);
    }

    /**
     * The payload string is parsed into a ChatVideoCallRequest with the shared Gson instance
     * before sending.
     */
    public void sendOfferForVideoCall(String payloadString) {
            chatApi.sendOfferForVideoCall(
                    showcaseId,
                    getConversationId(),
                    getObjectFromJsonString(payloadString, ChatVideoCallRequest.class)
            );
    }

    public void sendCandidateForVideoCall(String payloadString) {
        chatApi.sendCandidateForVideoCall(
                showcaseId,
                getConversationId(),
                getObjectFromJsonString(payloadString, ChatVideoCallRequest.class)
        );
    }

    /**
     * Microphone and camera toggles pass the payload string unparsed.
     */
    public void toggleMicrophoneForVideoCall(String payloadString) {
        chatApi.toggleMicrophoneForVideoCall(
                showcaseId,
                getConversationId(),
                payloadString
        );
    }

    public void toggleCameraForVideoCall(String payloadString) {
        chatApi.toggleCameraForVideoCall(
                showcaseId,
                getConversationId(),
                payloadString
        );
    }

    /**
     * Each WebRTC handler is ignored while there is no conversation or no fragment listener.
     */
    private void handleRejectForVideoCall() {
        if (getConversationId() != 0 && chatFragmentUIChangeListener != null) {
            chatFragmentUIChangeListener
                    .onEvent(ChatFragmentChangeEventType.WEBRTC_REJECT);
        }
    }

    private void handleVideoCallAnswer(String payloadString) {
        if (getConversationId() != 0 && chatFragmentUIChangeListener != null) {
            // Stored before the listener is notified, so getVideoCallEvent already returns this
            // payload during the callback.
            videoCallEvent = getObjectFromJsonString(payloadString, ChatVideoCallEvent.class);
            chatFragmentUIChangeListener
                    .onEvent(ChatFragmentChangeEventType.WEBRTC_ANSWER);
        }
    }

    private void handleVideoCallCandidate(String payloadString) {
        if (getConversationId() != 0 && chatFragmentUIChangeListener != null) {
            videoCallEvent = getObjectFromJsonString(payloadString, ChatVideoCallEvent.class);
            chatFragmentUIChangeListener
                    .onEvent(ChatFragmentChangeEventType.WEBRTC_CANDIDATE);
        }
    }

    private void handleToggleMicrophone(String payloadString) {
        if (getConversationId() != 0 && chatFragmentUIChangeListener != null) {
            videoCallEvent = getObjectFromJsonString(payloadString, ChatVideoCallEvent.class);
            chatFragmentUIChangeListener
                    .onEvent(ChatFragmentChangeEventType.WEBRTC_MICROPHONE);
        }
    }

    private void handleToggleCamera(String payloadString) {
        if (getConversationId() != 0 && chatFragmentUIChangeListener != null) {
            videoCallEvent = getObjectFromJsonString(payloadString, ChatVideoCallEvent.class);
            chatFragmentUIChangeListener
                    .onEvent(ChatFragmentChangeEventType.WEBRTC_CAMERA);
        }
    }

    /**
     * Starts the typing indicator once and lets agentFinishTyping hide it after five seconds;
     * further typing pushes in that window only update the text.
     */
    private void handleAgentTyping() {
        if (getConversationId() != 0 && !isAgentTyping) {
            if (chatFragmentUIChangeListener != null) {
                chatFragmentUIChangeListener.onEvent(ChatFragmentChangeEventType.AGENT_START_TYPING);
            }
            isAgentTyping = true;
            handler.postDelayed(agentFinishTyping, 5_000);
        }
    }

    /**
     * Sends at most one typing notice per five seconds: a second keystroke within that window
     * sends nothing.
     */
    public void startVisitorTyping() {
        long conversationId = getConversationId();
        if (conversationId != 0 && !isTyping) {
            isTyping = true;
            chatApi.startVisitorTyping(getShowcaseId(), conversationId);
            handler.postDelayed(stopTyping, 5_000);
        }
    }

    /**
     * Ends the throttle window locally; no request is sent to the server.
     */
    public void stopVisitorTyping() {
        if (getConversationId() != 0 && isTyping) {
            handler.removeCallbacks(stopTyping);
            isTyping = false;
        }
    }

    /**
     * The pair is queued in AfterEventsHandler rather than emitted at once; when the queued action
     * runs, setupObserveOuterMessage's collector sends it unless the chat is in PRECHAT.
     */
    public void sendMessage(String text, String uuid) {
        AfterEventsHandler.INSTANCE.addAfterHistoryLoadingEvent(() -> {
            outerSendMessageFlow.tryEmit(new Pair<>(text, uuid));
            return Unit.INSTANCE;
        });
    }

    public SharedFlow<Pair<String, String>> observeOuterMessageSend() {
        return outerSendMessageFlow;
    }

    public String getAgentTypingText() {
        return agentTypingText;
    }

    public ChatVideoCallEvent getVideoCallEvent() {
        return videoCallEvent;
    }

    private ChatVideoCallEvent videoCallEvent;

    /**
     * Parses with the SDK's shared Gson configuration.
     */
    private <T> T getObjectFromJsonString(String payload, Class<T> className) {
        return GsonConfig
                .getGson()
                .fromJson(payload, className);
    }

    /**
     * Null until the welcome response supplies the showcase.
     */
    public String getPlaceholderMessage() {
        if (getShowcase() == null) {
            return null;
        }
        return getShowcase().getMessagePlaceholder();
    }
}
