/*
 * Keeps the state of the chat input form (typed text, attached file and several blocking flags)
 * and turns user actions into sends of text, button replies, file attachments, voice records and
 * location. Each send first asks chatShouldBeStarted: if no conversation is running it goes
 * through the start-conversation interactor, guarded by sendingPrechat; otherwise it goes through
 * the message-sender interactor. Most sends show a placeholder through chatController first, then
 * replace it with the server's event or mark it failed. Every flag change is followed by
 * onFormChanged, so the single listener can redraw. Suggestions are fetched after a one-second
 * delay on the handler and cached per query text.
 */
package ru.weldalix.chat.chatsdk.controller;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import androidx.core.os.HandlerCompat;

import com.annimon.stream.function.Consumer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import okhttp3.MediaType;

import retrofit2.Call;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.chatapi.ChatApi;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatFileUploadUriRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.UploadCallback;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebResponse;
import ru.weldalix.chat.chatsdk.chatapi.model.ChatLocation;
import ru.weldalix.chat.chatsdk.chatapi.model.ChatSuggestion;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile;
import ru.weldalix.chat.chatsdk.chatapi.model.showcase.ChatShowcase;
import ru.weldalix.chat.chatsdk.fragment.chathelpers.LocationCallback;
import ru.weldalix.chat.chatsdk.interactors.IMessageSenderInteractor;
import ru.weldalix.chat.chatsdk.interactors.IStartConversationInteractor;
import ru.weldalix.chat.chatsdk.model.event.ChatFakeLocationMessage;
import ru.weldalix.chat.chatsdk.model.event.ChatFakeMessage;
import ru.weldalix.chat.chatsdk.model.event.ChatFakeRecord;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithLocationResponse;
import ru.weldalix.chat.chatsdk.service.LocationProviderService;
import ru.weldalix.chat.chatsdk.ui.FileInfo;
import ru.weldalix.chat.chatsdk.util.ResponseFailedListenerFunction;
import ru.weldalix.chat.chatsdk.util.Utils;

public class InputController {

    private final Context context;
    private final Context appContext;
    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that builds
     * the controller. Upload progress events and delayed suggestion requests run there.
     */
    private Handler handler = new Handler();

    private InputFormListener listener;
    private boolean isInputBlocked = false;
    /**
     * Starts true, so attaching stays off until setInputBlocked or setAttachBlocked turns it on.
     */
    private boolean isAttachBlocked = true;
    private boolean isButtonsBlocked = false;
    private String currentText;
    /**
     * True while a start-conversation request is in flight. Every path that would start a
     * conversation returns early while it is set, so a second send in that window is dropped, not
     * queued.
     */
    private boolean sendingPrechat = false;
    /**
     * Only stored and read back by this class; changing it triggers a redraw.
     */
    private boolean socketConnecting = false;
    /**
     * When non-null, sendMessage takes the upload path instead of sending text. It is cleared only
     * after a successful send.
     */
    private FileInfo attachedFile = null;
    private UploadCallback fileUploadListener;
    private boolean isUploading = false;
    private ChatApi chatApi;
    private final LocationProviderService locationProviderService = new LocationProviderService();
    private Consumer<List<ChatSuggestion>> suggestionsListener = null;
    private boolean chatMenuIsShow = false;
    private ChatController chatController;
    /**
     * The suggestion request now in flight; getSuggestions cancels it when a newer query arrives.
     */
    private Call<ChatVisitorWebResponse<List<ChatSuggestion>>> lastSuggestionCall = null;
    /**
     * Keyed by the exact query text and never pruned. The map also serves as the handler token for
     * pending delayed requests.
     */
    private Map<String, List<ChatSuggestion>> suggestionCache = new HashMap<>();
    private boolean hidden;
    private ResponseFailedListenerFunction submitFailedListener;
    private IStartConversationInteractor startConversationInteractor;
    private IMessageSenderInteractor messageSenderInteractor;


    public InputController(Context context, ChatController chatController, ChatApi chatApi,
                    IStartConversationInteractor startConversationInteractor,
                    IMessageSenderInteractor messageSenderInteractor) {
        // The application context supplies the content resolver for uploads. The given context is
        // kept for the resource and preference checks.
        appContext = context.getApplicationContext();
        this.context = context;
        this.chatController = chatController;
        this.chatApi = chatApi;
        this.startConversationInteractor = startConversationInteractor;
        this.messageSenderInteractor = messageSenderInteractor;
    }

    /**
     * Only remembers the file; the upload happens on the next sendMessage or uploadFile.
     */
    public void selectFile(FileInfo fileInfo) {
        attachedFile = fileInfo;
        onFormChanged();
    }

    public void submitVoiceRecord(FileInfo fileInfo, int recordLength) {
        // The voice message is only sent once the upload has succeeded and, if needed, a
        // conversation has been started; the lambda drops the send if the chat is still not
        // started at that point.
        // Captured before the upload blocks the form, so a failed send restores the previous
        // blocking state instead of unblocking a form that was blocked for another reason.
        boolean oldInputBlocked = isInputBlocked;
        uploadVoiceRecordFile(fileInfo, recordLength, (file) -> {
            if (!chatController.isChatStarted()) {
                return;
            }
            // The placeholder's id, used later to replace it or mark it failed.
            String id = Utils.guid();
            isInputBlocked = true;
            onFormChanged();

            ChatFakeRecord fakeMessage = new ChatFakeRecord(id, fileInfo.uri, recordLength);
            fakeMessage.setConversationId(chatController.getConversationId());
            // The same check also guards onMessageSubmitted, so a placeholder that was never shown
            // is never replaced.
            if (Utils.allowShowRecordMessage(context)) {
                chatController.preMessageSubmitted(id, fakeMessage);
            }

            messageSenderInteractor.sendVoiceMessage(chatController.getShowcaseId(),
                            chatController.getConversationId(), file.getId(), recordLength,
                            (successVoiceMessage) -> {
                                isInputBlocked = false;
                                isButtonsBlocked = false;
                                if (Utils.allowShowRecordMessage(context)) {
                                    chatController.onMessageSubmitted(id, successVoiceMessage, file);
                                }
                                onFormChanged();
                                return null;
                            }, (errorResponse) -> {
                                chatController.onMessageSubmitFailed(id);
                                if (submitFailedListener != null) {
                                    submitFailedListener.onFailed(errorResponse);
                                }
                                isInputBlocked = oldInputBlocked;
                                isButtonsBlocked = false;
                                onFormChanged();
                                return Unit.INSTANCE;
                            });
        });
    }



    /**
     * Uploads the record with its mime type, name and size. If a conversation has to be started,
     * it starts one with the voice attachment before calling onUploadSuccess; otherwise
     * onUploadSuccess runs right after the upload. Input stays blocked until the caller's send
     * ends or a failure restores oldInputBlocked.
     */
    private void uploadVoiceRecordFile(FileInfo fileInfo, int recordLength, Consumer<ChatFile> onUploadSuccess) {
        boolean oldInputBlocked = isInputBlocked;
        isInputBlocked = true;
        // Progress events go to fileUploadListener through the handler.
        UploadCallback uploadCallback = new FileUploadCallback();
        onFormChanged();
        long showcaseId = chatController.getShowcaseId();
        long conversationId = chatController.getConversationId();
        isUploading = true;
        chatApi.uploadFile(showcaseId, conversationId,
            new ChatFileUploadUriRequest(appContext.getContentResolver(), fileInfo.uri, uploadCallback,
                            MediaType.parse(fileInfo.mimeType), fileInfo.name, fileInfo.size),

            (file) -> {
                long attachId = file.getId();
                if (this.chatShouldBeStarted()) {
                    // While another conversation start is pending, this upload's result is not
                    // used: onUploadSuccess is not called and the flags are left as they are.
                    if (sendingPrechat) {
                        return;
                    }
                    sendingPrechat = true;
                    String messageId = Utils.guid();
                    startConversationInteractor.startChatWithVoiceMessage(chatController.getShowcaseId(),
                                    messageId,
                                    attachId,
                                    recordLength,
                                    (sessionResult) -> {
                                        sendingPrechat = false;
                                        isUploading = false;
                                        attachedFile = null;
                                        // Runs before onUploadSuccess, because that callback reads
                                        // chatController's started state and conversation ID.
                                        chatController.onPrechatSent(sessionResult.getConversationId(),
                                                        sessionResult.getVisitorId());
                                        onUploadSuccess.accept(file);
                                        return Unit.INSTANCE;
                                    },
                                    (e) -> {
                                        sendingPrechat = false;
                                        if (submitFailedListener != null) {
                                            submitFailedListener.onFailed(e);
                                        }
                                        isUploading = false;
                                        isInputBlocked = oldInputBlocked;
                                        isButtonsBlocked = false;
                                        onFormChanged();
                                        return Unit.INSTANCE;
                                    });
                } else {
                    // isUploading is cleared here, but input stays blocked until
                    // submitVoiceRecord's send resolves.
                    isUploading = false;
                    onUploadSuccess.accept(file);
                }
            },
            (errorResponse, e) -> {
                // An upload failure tells the listener and restores the form. No placeholder
                // exists yet at this point, so none is touched.
                if (submitFailedListener != null) {
                    submitFailedListener.onFailed(chatController.getMessageFromErrorResponse(errorResponse, null));
                }
                isUploading = false;
                isInputBlocked = oldInputBlocked;
                isButtonsBlocked = false;
                onFormChanged();
            });
    }

    /**
     * Sends attachedFile with the trimmed field text as its caption, so attachedFile must be
     * non-null (sendMessage ensures this). The field is cleared up front and every failure path
     * puts the caption back. If the chat must be started, the file goes with the start request;
     * otherwise it goes through sendAttach with the IDs read before the upload.
     */
    public void uploadFile() {
        // For example, a field holding "  hi  " gives the caption "hi"; a null field gives an
        // empty caption.
        String text = currentText != null ? currentText.trim() : "";
        currentText = "";
        boolean oldInputBlocked = isInputBlocked;
        isInputBlocked = true;
        UploadCallback uploadCallback = new FileUploadCallback();
        onFormChanged();
        long showcaseId = chatController.getShowcaseId();
        long conversationId = chatController.getConversationId();
        isUploading = true;
        chatApi.uploadFile(
            showcaseId,
            conversationId,
            new ChatFileUploadUriRequest(
                    appContext.getContentResolver(), attachedFile.uri, uploadCallback),
                (file) -> {
                    long attachId = file.getId();
                    ChatApi.FailureHandler errorHandler = (errorResponse, e) -> {
                        if (submitFailedListener != null) {
                            submitFailedListener.onFailed(
                                            chatController.getMessageFromErrorResponse(
                                                            errorResponse, null));
                        }
                        // сохранить текст в поле при молчаливой ошибке
                        currentText = text;
                        isUploading = false;
                        isInputBlocked = oldInputBlocked;
                        isButtonsBlocked = false;
                        onFormChanged();
                    };
                    if (this.chatShouldBeStarted()) {
                        if (sendingPrechat) {
                            // A concurrent start leaves this upload unused and the form as it is.
                            return;
                        }
                        sendingPrechat = true;
                        String messageId = Utils.guid();
                        startConversationInteractor.startChatWithAttach(chatController.getShowcaseId(),
                                        messageId,
                                        text,
                                        attachId,
                                        (sessionResult) -> {
                                            sendingPrechat = false;
                                            isUploading = false;
                                            isButtonsBlocked = false;
                                            attachedFile = null;
                                            // The new conversation and visitor IDs go to
                                            // chatController once the start succeeds.
                                            chatController.onPrechatSent(
                                                            sessionResult.getConversationId(),
                                                            sessionResult.getVisitorId());
                                            return Unit.INSTANCE;
                                        },
                                        (e) -> {
                                            sendingPrechat = false;
                                            if (submitFailedListener != null) {
                                                submitFailedListener.onFailed(e);
                                            }
                                            // сохранить текст в поле при молчаливой ошибке
                                            currentText = text;
                                            isUploading = false;
                                            isInputBlocked = oldInputBlocked;
                                            isButtonsBlocked = false;
                                            onFormChanged();
                                            return Unit.INSTANCE;
                                        });

                    } else {
                        // Uses the showcase and conversation IDs captured before the upload began,
                        // not values re-read after it.
                        messageSenderInteractor.sendAttach(showcaseId, conversationId, text, attachId,
                                        (successMessage) -> {
                                            isUploading = false;
                                            // The attachment is dropped only on success, so after
                                            // a failure the same file can be sent again.
                                            attachedFile = null;
                                            isInputBlocked = false;
                                            isButtonsBlocked = false;
                                            onFormChanged();
                                            return Unit.INSTANCE;
                                        }, (e) -> {
                                            if (submitFailedListener != null) {
                                                submitFailedListener.onFailed(e);
                                            }
                                            // сохранить текст в поле при молчаливой ошибке
                                            currentText = text;
                                            isUploading = false;
                                            isInputBlocked = oldInputBlocked;
                                            isButtonsBlocked = false;
                                            onFormChanged();
                                            return Unit.INSTANCE;
                                        });
                    }
                },
                (errorResponse, e) -> {
                    if (submitFailedListener != null) {
                        submitFailedListener.onFailed(
                                        chatController.getMessageFromErrorResponse(errorResponse, null));
                    }
                    // сохранить текст в поле при молчаливой ошибке
                    currentText = text;
                    isUploading = false;
                    isInputBlocked = oldInputBlocked;
                    isButtonsBlocked = false;
                    onFormChanged();
                });
    }

    /**
     * Button replies are sent as fixed messages carrying their value. Taps are ignored while
     * isButtonsBlocked is set; the send's success and failure callbacks clear it.
     */
    public void onButtonClick(String text, String value) {
        if (isButtonsBlocked) {
            return;
        }
        // Set before sendMessage, so a send that returns early (empty text) clears it again.
        isButtonsBlocked = true;
        sendMessage(text, true, value);
    }

    public void getSuggestions(String text) {
        // Only the newest query may deliver results; an earlier pending request is cancelled, and
        // so is a delayed request that has not fired yet (posted with the cache as its token).
        if (lastSuggestionCall != null && !lastSuggestionCall.isCanceled()) {
            lastSuggestionCall.cancel();
            lastSuggestionCall = null;
        }
        handler.removeCallbacksAndMessages(suggestionCache);
        // A cache hit answers at once, with no delay and no request.
        List<ChatSuggestion> cached = suggestionCache.get(text);
        if (cached != null) {
            if (suggestionsListener != null) {
                suggestionsListener.accept(cached);
            }
            return;
        }

        // запрос подсказок выполняется с задержкой в одну секунду
        HandlerCompat.postDelayed(handler, () -> {
            long showcaseId = chatController.getShowcaseId();
            long conversationId = chatController.getConversationId();
            lastSuggestionCall = chatApi.getSuggestion(showcaseId,
                            conversationId == 0 ? null : conversationId, text, (response) -> {
                                // The field is checked when the response arrives. If it was
                                // emptied meanwhile, an empty list is delivered and nothing is
                                // cached.
                                if (currentText == null || currentText.length() < 1) {
                                    if (suggestionsListener != null) {
                                        suggestionsListener.accept(Collections.emptyList());
                                    }
                                    return;
                                }
                                if (suggestionsListener != null) {
                                    suggestionsListener.accept(response.getResult());
                                    // Results are cached only when a listener is set.
                                    suggestionCache.put(text, response.getResult());
                                }
                            }, (errorResponse, cause) -> {
                                if (suggestionsListener != null) {
                                    suggestionsListener.accept(Collections.emptyList());
                                }
                            });
        }, suggestionCache, TimeUnit.SECONDS.toMillis(1));
    }

    /**
     * A non-null explicitText takes priority over the field text. With a file attached, the text
     * becomes the caption and the upload path is used instead. Blank text only clears the field.
     */
    public void sendMessage(String explicitText, boolean isFixed, String buttonValue) {
        if (attachedFile != null) {
            if (explicitText != null) {
                // The explicit text is copied into the field because uploadFile reads its caption
                // from there.
                currentText = explicitText;
            }
            uploadFile();
            return;
        }
        String rawText = explicitText != null ? explicitText : currentText;
        if (rawText == null || rawText.trim().length() == 0) {
            currentText = "";
            isButtonsBlocked = false;
            onFormChanged();
            return;
        }
        String text = rawText.trim();

        // The start path guards with sendingPrechat and leaves input unblocked. The normal path
        // blocks input until the send resolves.
        if (this.chatShouldBeStarted()) {
            if (sendingPrechat) {
                return;
            }
            sendingPrechat = true;
            String messageId = Utils.guid();
            onFormChanged();
            ChatFakeMessage fakeMessage = new ChatFakeMessage(text, messageId);
            fakeMessage.setConversationId(chatController.getConversationId());
            // The placeholder appears at once. On success it is replaced with the server's first
            // event; on failure it is marked failed.
            chatController.preMessageSubmitted(messageId, fakeMessage);
            startConversationInteractor.startChatWithMessageText(chatController.getShowcaseId(), messageId, text,
                            (sessionResult) -> {
                                chatController.onPrechatSent(sessionResult.getConversationId(),
                                                sessionResult.getVisitorId());
                                chatController.onMessageSubmitted(messageId,
                                                sessionResult.getFirstEvent());
                                sendingPrechat = false;
                                isButtonsBlocked = false;
                                return Unit.INSTANCE;
                            }, (e) -> {
                                sendingPrechat = false;
                                chatController.onMessageSubmitFailed(messageId);
                                if (submitFailedListener != null) {
                                    submitFailedListener.onFailed(e);
                                }
                                isButtonsBlocked = false;
                                // Fixed texts such as button labels are not put back into the
                                // field on failure; only free text is.
                                if (!isFixed) {
                                    currentText = text;
                                }
                                onFormChanged();
                                return Unit.INSTANCE;
                            });
            currentText = "";
        } else {
            currentText = "";
            // Remembered so that a failure restores the earlier state rather than unblocking a
            // form that was blocked for another reason.
            boolean oldInputBlocked = isInputBlocked;
            isInputBlocked = true;
            String messageId = Utils.guid();
            onFormChanged();
            ChatFakeMessage fakeMessage = new ChatFakeMessage(text, messageId);
            fakeMessage.setConversationId(chatController.getConversationId());
            chatController.preMessageSubmitted(messageId, fakeMessage);
            messageSenderInteractor.sendMessageText(chatController.getShowcaseId(), chatController.getConversationId(),
                            messageId, text, isFixed, buttonValue,
                            (successMessage) -> {
                                isInputBlocked = false;
                                isButtonsBlocked = false;
                                chatController.onMessageSubmitted(messageId, successMessage);
                                onFormChanged();
                                return Unit.INSTANCE;
                            }, (errorResponse) -> {
                                chatController.onMessageSubmitFailed(messageId);
                                if (submitFailedListener != null) {
                                    submitFailedListener.onFailed(errorResponse);
                                }
                                isInputBlocked = oldInputBlocked;
                                isButtonsBlocked = false;
                                if (!isFixed) {
                                    currentText = text;
                                }
                                onFormChanged();
                                return Unit.INSTANCE;
                            });
        }
    }

    public boolean isLocationEnabled(Context context) {
        return locationProviderService.isLocationEnabled(context);
    }

    /**
     * A location placeholder is shown before the position is known. A failure to get the location
     * deletes it and tells the callback; otherwise its state moves to LOADED, then to SENT when
     * the server confirms.
     */
    public void submitLocation(Context context, LocationCallback callback) {
        String id = Utils.guid();
        ChatFakeLocationMessage fakeMessage = new ChatFakeLocationMessage(id);
        fakeMessage.setConversationId(chatController.getConversationId());
        chatController.preMessageSubmitted(id, fakeMessage);

        locationProviderService.getLocation(context, new LocationProviderCallback() {
            @Override
            public void onSuccess(Location location) {
                // The message text is a string-resource prefix plus "latitude,longitude"; for
                // example, 55.75 and 37.61 give the prefix followed by "55.75,37.61".
                String text = context.getResources().getString(R.string.nchat_open_google_map)
                                + location.getLatitude() + "," + location.getLongitude();
                // ChatLocation takes longitude first, the reverse of the text above.
                ChatLocation coords = new ChatLocation(location.getLongitude(), location.getLatitude());

                if (InputController.this.chatShouldBeStarted()) {
                    if (sendingPrechat) {
                        return;
                    }
                    sendingPrechat = true;
                    fakeMessage.setState(ChatMessageWithLocationResponse.State.LOADED);
                    chatController.onMessageStateChanged(fakeMessage);

                    startConversationInteractor.startChatWithLocation(
                            chatController.getShowcaseId(),
                            id,
                            text,
                            coords,
                            (sessionResult) -> {
                                chatController.onPrechatSent(sessionResult.getConversationId(),
                                                sessionResult.getVisitorId());
                                fakeMessage.setState(ChatMessageWithLocationResponse.State.SENT);
                                chatController.onMessageSubmitted(id,
                                                sessionResult.getFirstEvent());
                                sendingPrechat = false;
                                return Unit.INSTANCE;
                            },
                            (e) -> {
                                // Only the guard is reset, so a later send can start the
                                // conversation again.
                                sendingPrechat = false;
                                return Unit.INSTANCE;
                            }
                                    );

                } else {
                    fakeMessage.setState(ChatMessageWithLocationResponse.State.LOADED);
                    chatController.onMessageStateChanged(fakeMessage);
                    messageSenderInteractor.sendLocation(chatController.getShowcaseId(),
                                    chatController.getConversationId(), id, text, coords,
                                    (successMessage) -> {
                                        fakeMessage.setState(ChatMessageWithLocationResponse.State.SENT);
                                        chatController.onMessageSubmitted(id, successMessage);
                                        return Unit.INSTANCE;
                                    }, (e) -> {
                                        chatController.onMessageSubmitFailed(id);
                                        if (submitFailedListener != null) {
                                            submitFailedListener.onFailed(e);
                                        }
                                        onFormChanged();
                                        return Unit.INSTANCE;
                                    });
                }
            }

            @Override
            public void onFailure() {
                // The callback is used only to report that no location was obtained.
                callback.onFailure();
                chatController.onMessageSubmitDelete(id);
            }
        });
    }

    /**
     * True when no conversation exists or the last one has finished. In both cases the next send
     * starts a new conversation.
     */
    private boolean chatShouldBeStarted() {
        return !chatController.isChatStarted() || chatController.isFinished();
    }

    /**
     * Nothing is notified until setListener is called.
     */
    private void onFormChanged() {
        if (listener != null) {
            listener.onInputFormChanged();
        }
    }

    public boolean isInputBlocked() {
        return isInputBlocked;
    }

    public boolean isAttachBlocked() {
        return isAttachBlocked;
    }

    /**
     * Sets both flags with a single redraw.
     */
    public void setInputBlocked(boolean isInputBlocked, boolean isAttachBlocked) {
        this.isInputBlocked = isInputBlocked;
        this.isAttachBlocked = isAttachBlocked;
        onFormChanged();
    }

    public void setAttachBlocked(boolean isAttachBlocked) {
        this.isAttachBlocked = isAttachBlocked;
        onFormChanged();
    }

    public String getCurrentText() {
        return currentText;
    }

    /**
     * Stores the text, then drives suggestions unless the showcase has autocomplete turned off; a
     * null showcase counts as on. Texts longer than 3 characters fetch suggestions: "hell" does,
     * while "hel" clears them with an empty list. The text must be non-null whenever autocomplete
     * may run, since its length is read.
     */
    public void setCurrentText(String currentText) {
        this.currentText = currentText;

        ChatShowcase showcase = chatController.getShowcase();
        if (showcase != null && !showcase.getUseAutocomplete()) {
            return;
        }
        if (currentText.length() > 3) {
            getSuggestions(currentText);
        } else {
            if (suggestionsListener != null) {
                suggestionsListener.accept(Collections.emptyList());
            }
        }
    }

    public boolean chatMenuIsShow() {
        return chatMenuIsShow;
    }

    /**
     * Unlike the blocking setters, this does not trigger a redraw.
     */
    public void setShowChatMenu(boolean chatMenuIsShow) {
        this.chatMenuIsShow = chatMenuIsShow;
    }

    public void setListener(InputFormListener listener) {
        this.listener = listener;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Only stored; no redraw is triggered.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setSocketConnecting(boolean socketConnecting) {
        this.socketConnecting = socketConnecting;
        onFormChanged();
    }

    public void setSubmitFailedListener(ResponseFailedListenerFunction submitFailedListener) {
        this.submitFailedListener = submitFailedListener;
    }

    public void setFileUploadListener(UploadCallback fileUploadListener) {
        this.fileUploadListener = fileUploadListener;
    }


    public boolean isUploading() {
        return isUploading;
    }

    public FileInfo getAttachedFile() {
        return attachedFile;
    }

    public boolean isSocketConnecting() {
        return socketConnecting;
    }

    public void setSuggestionsListener(Consumer<List<ChatSuggestion>> suggestionsListener) {
        this.suggestionsListener = suggestionsListener;
    }

    /**
     * Later sends and uploads use the new API and interactors; requests already issued keep their
     * own callbacks.
     */
    public void setChatApi(ChatApi chatApi, IStartConversationInteractor startConversationInteractor,
                           IMessageSenderInteractor messageSenderInteractor) {
        this.chatApi = chatApi;
        this.startConversationInteractor = startConversationInteractor;
        this.messageSenderInteractor = messageSenderInteractor;
    }

    /**
     * Called after each change to the form state so the UI can re-read the getters.
     */
    public interface InputFormListener {

        void onInputFormChanged();
    }

    /**
     * Reposts each upload event to the handler's thread, whatever thread calls it.
     * fileUploadListener is read when the post runs, so a listener set during the upload still
     * gets later events.
     */
    public class FileUploadCallback implements UploadCallback {

        @Override
        public void onProgressUpdate(int percentage) {
            handler.post(() -> {
                if (fileUploadListener != null) {
                    fileUploadListener.onProgressUpdate(percentage);
                }
            });
        }

        @Override
        public void onError() {
            handler.post(() -> {
                if (fileUploadListener != null) {
                    fileUploadListener.onError();
                }
            });
        }

        @Override
        public void onFinish() {
            handler.post(() -> {
                if (fileUploadListener != null) {
                    fileUploadListener.onFinish();
                }
            });
        }
    }
}
