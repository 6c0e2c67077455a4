/*
 * Loads the prechat form for the current showcase, keeps the values the visitor enters, and
 * submits them to start a conversation. start() asks chatApi.welcomeData for the offline and
 * common online fields, adapts them and seeds default values. With fewer than two fields it shows
 * the welcome text inline; otherwise the online fields become the form. submitPrechat() turns the
 * values into strings keyed by attribute key, takes "#main" out as the question and passes the
 * rest to the interactor, storing any per-field server errors in attributeValuesErrors. Loading
 * state is shared with ChatController, and results reach the UI through the listener fields.
 */
package ru.weldalix.chat.chatsdk.controller;

import android.util.Log;

import androidx.annotation.NonNull;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

import ru.weldalix.chat.chatsdk.chatapi.ChatApi;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebError;
import ru.weldalix.chat.chatsdk.chatapi.model.ChatKeyValueEntry;
import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeType;
import ru.weldalix.chat.chatsdk.chatapi.model.showcase.ChatShowcase;
import ru.weldalix.chat.chatsdk.interactors.IStartConversationInteractor;
import ru.weldalix.chat.chatsdk.model.adapter.ChatInitFieldAdapter;
import ru.weldalix.chat.chatsdk.model.attributes.ChatAttribute;
import ru.weldalix.chat.chatsdk.model.errors.PrechatAttributesError;
import ru.weldalix.chat.chatsdk.ui.common.ShowcaseBlockedType;
import ru.weldalix.chat.chatsdk.util.ActionListenerFunction;
import ru.weldalix.chat.chatsdk.util.Utils;

public class PrechatController {
    private static final String TAG = PrechatController.class.getCanonicalName();
    private final ChatController chatController;
    private ChatApi chatApi;
    private ChatInitFieldAdapter chatInitFieldAdapter;
    private IStartConversationInteractor startConversationInteractor;

    /**
     * Null until the first successful load; it is read only by setInitialValues and by the field
     * count in start.
     */
    private List<ChatAttribute> offlineFields;
    /**
     * Starts empty so that hasRequiredFields answers false before any load; start() replaces it
     * with a fresh adapted list.
     */
    private List<ChatAttribute> commonOnlineFields = new ArrayList<>();
    private ChatShowcase showcase;

    @NonNull
    private List<ChatAttribute> currentFields = new ArrayList<>();  // текущие поля анкеты
    @NonNull
    private Map<ChatAttribute, Object> attributeValues = new HashMap<>();
    @NonNull
    private Map<String, String> attributeValuesErrors = new HashMap<>();
    private ActionListenerFunction loadFailedListener;
    private ActionListenerFunction loadedListener;
    private ActionListenerFunction prechatChangedListener;
    private ActionListenerFunction prechatValidationErrorListener;
    private ActionListenerFunction prechatSubmitFailureListener;
    private boolean prechatLoadFailed = false;
    /**
     * Set only in the form branch of start, so it stays false when the prechat falls back to
     * inline welcome text.
     */
    private boolean prechatLoaded;

    /**
     * Key of the synthetic attribute that carries the showcase's message placeholder into the
     * form.
     */
    public final String PLACEHOLDER = "PLACEHOLDER";
    /**
     * Guards submitPrechat against a second request while one is in flight; both result callbacks
     * reset it.
     */
    private boolean sendingPrechat = false;

    public PrechatController(ChatController chatController, ChatApi chatApi, ChatInitFieldAdapter chatInitFieldAdapter, IStartConversationInteractor startConversationInteractor) {
        this.chatController = chatController;
        this.chatApi = chatApi;
        this.chatInitFieldAdapter = chatInitFieldAdapter;
        this.startConversationInteractor = startConversationInteractor;
    }

    /**
     * Первый запуск настройки анкеты.
     * Здесь данные (валидация) для присоединения и отрисовки анкеты
     */
    public void start() {
        long showcaseId = chatController.getShowcaseId();
        // May be null, in which case the showcase from the welcome response is used once it
        // arrives.
        final ChatShowcase showcase = chatController.getShowcase();

        prechatLoadFailed = false;
        // Values of an earlier load (another config or visitor) would double the new fields' keys.
        attributeValues.clear();

        chatController.setLoading(true);
        // Built before the request so the callback can append it; its text is empty when the
        // showcase has no placeholder.
        ChatAttribute placeholderAttribute = new ChatAttribute(PLACEHOLDER, showcase != null && showcase.getMessagePlaceholder() != null
                ? showcase.getMessagePlaceholder()
                : "");
        placeholderAttribute.setType(ChatAttributeType.PLACEHOLDER);
        chatApi.welcomeData(showcaseId, data -> {
            chatController.setLoading(false);
            // Заполняем список ЭЛ для заполнения немного по разному
            this.showcase = showcase != null ? showcase : data.getShowcase();
            offlineFields = chatInitFieldAdapter.adapt(data.getOfflineFields());
            commonOnlineFields = chatInitFieldAdapter.adapt(data.getCommonOnlineFields());
            // Only the controller's own showcase is checked here, so a placeholder that exists
            // only on the response showcase is not added.
            if (showcase != null && showcase.getMessagePlaceholder() != null && !showcase.getMessagePlaceholder().equals(""))
                commonOnlineFields.add(placeholderAttribute);

            // The placeholder counts as an online field. For example, 1 offline and 0 online
            // fields give 1, so no form is built and only the welcome text is shown inline.
            if (offlineFields.size() + commonOnlineFields.size() < 2) {
                chatController.setPrechatInline(this.showcase.getWelcomeText());
            } else {
                // присваиваем значения по умолчанию
                setInitialValues();
                prechatLoaded = true;

                // формируем список нужных нам полей
                buildPrechatFields();
                // The blocked flag is read from the response showcase even when a local showcase
                // was used for the form.
                ChatShowcase responseShowcase = data.getShowcase();
                if (loadedListener != null) {
                    loadedListener.onAction();
                }
                if (prechatChangedListener != null) {
                    prechatChangedListener.onAction();
                }
                if (responseShowcase.getBlocked()) {
                    chatController.getShowcaseBlockedSharedFlow().tryEmit(new ShowcaseBlockedType.Blocked(responseShowcase.getBlockedText()));
                }
            }
        }, (id, e) -> {
            // The failure may arrive without an exception, so only a present one is logged.
            if (e != null) {
                Log.d("PrechatController", e.getMessage(), e);
            }
            chatController.setLoading(false);
            // Set before the listener runs so that isPrechatLoadFailed already reports the failure
            // inside it.
            prechatLoadFailed = true;
            if (loadFailedListener != null) {
                loadFailedListener.onAction();
            }
        });
    }

    public boolean isPrechatLoaded() {
        return prechatLoaded;
    }

    public boolean isPrechatLoadFailed() {
        return prechatLoadFailed;
    }

    public void setLoadedListener(ActionListenerFunction loadedListener) {
        this.loadedListener = loadedListener;
    }

    /**
     * Поток сигналов заблокированности.
     * @return поток заблокированности.
     */
    public Flow<ShowcaseBlockedType> observePrechatShowcaseBlocked() {
        return this.chatController.observeShowcaseBlocked();
    }

    public void setPrechatChangedListener(ActionListenerFunction prechatChangedListener) {
        this.prechatChangedListener = prechatChangedListener;
    }

    public void setLoadFailedListener(ActionListenerFunction loadFailedListener) {
        this.loadFailedListener = loadFailedListener;
    }

    /**
     * Формируем список полей для отображения из общих онлайн-полей
     */
    private void buildPrechatFields() {
        // The same list instance is handed out by getCurrentFields, so holders of it see this
        // refill.
        currentFields.clear();
        currentFields.addAll(commonOnlineFields);
    }

    public void setAttributeValue(ChatAttribute attribute, Object value) {
        attributeValues.put(attribute, value);
    }

    private void setInitialValues() {
        // Online fields are streamed first, so an attribute present in both lists ends up with its
        // offline default; attributes without a value object get no entry.
        Stream.of(commonOnlineFields, offlineFields)
                .flatMap(Stream::of)
                .filter(value -> value.getValueObject() != null)
                .forEach(attr -> attributeValues.put(attr, attr.getValueObject()));
    }

    /**
     * Only online fields are checked, since those are the ones the form shows.
     */
    public boolean hasRequiredFields() {
        for (ChatAttribute field : commonOnlineFields) {
            if (field.isRequired()) return true;
        }
        return false;
    }

    /**
     * Linear search of the displayed fields for the question key; null when the form has no
     * question field.
     */
    private ChatAttribute getMainAttribute() {
        for (ChatAttribute field : currentFields) {
            if (field.getKey().equals("#main")) {
                return field;
            }
        }
        return null;
    }

    /**
     * Отправить анкетные данные.
     */
    public void submitPrechat() {
        if (sendingPrechat) return;
        sendingPrechat = true;

        long showcaseId = chatController.getShowcaseId();
        // A new id is generated for each submit attempt.
        String clientChatId = Utils.guid();

        // подготовка полей ввода
        Map<String, String> map = Stream.of(attributeValues.entrySet())
                .collect(Collectors.toMap(e -> e.getKey().getKey(), e -> e.getValue().toString()));

        // Removed from the map so the question goes as its own argument and not again among the
        // key-value pairs; with the example it leaves question "Hi" and kvs [name=Ann].
        String question = map.remove("#main");
        if (question == null) question = "";

        List<ChatKeyValueEntry> kvs = Stream.of(map)
                .map(e -> new ChatKeyValueEntry(e.getKey(), e.getValue()))
                .collect(Collectors.toList());

        // данные для присоединения
        chatController.setLoading(true);
        // Both callbacks return Unit because they are Kotlin function types.
        startConversationInteractor.startChatWithPrechatFields(showcaseId, clientChatId, question, kvs,
                (prechatFields) -> {
                    sendingPrechat = false;
                    chatController.setLoading(false);
                    // Errors from an earlier failed attempt are dropped once the server accepts
                    // the form.
                    attributeValuesErrors.clear();

                    chatController.onPrechatSent(prechatFields.getConversationId(), prechatFields.getVisitorId());
                    return Unit.INSTANCE;
                }, (e) -> {
                    sendingPrechat = false;
                    chatController.setLoading(false);
                    // Field-level errors go to attributeValuesErrors and the validation listener;
                    // any other failure only notifies the submit-failure listener.
                    if (e instanceof PrechatAttributesError) {
                        for (ChatVisitorWebError error : ((PrechatAttributesError) e).getErrors()) {
                            String field = error.getField();
                            // The server names the question field "initialText", while the form
                            // keys it "#main", so errors are stored under the form's key.
                            if ("initialText".equals(field)) {
                                field = "#main";
                            }
                            String message = error.getMessage();
                            // Errors without a field cannot be shown next to an input, so they are
                            // only logged.
                            if (field != null) {
                                attributeValuesErrors.put(field, message);
                            } else {
                                Log.d(TAG, "Prechat attribute error field is null");
                            }
                        }
                        if (prechatValidationErrorListener != null) {
                            prechatValidationErrorListener.onAction();
                        }
                    } else {
                        if (prechatSubmitFailureListener != null) {
                            prechatSubmitFailureListener.onAction();
                        }
                    }
                    return Unit.INSTANCE;
                }
        );
    }

    public List<ChatAttribute> getCurrentFields() {
        return currentFields;
    }

    /**
     * Returns null for an attribute that has no value yet, including one whose default was null.
     */
    public Object getValueObject(ChatAttribute attribute) {
        return attributeValues.get(attribute);
    }

    public void setPrechatValidationErrorListener(ActionListenerFunction prechatValidationErrorListener) {
        this.prechatValidationErrorListener = prechatValidationErrorListener;
    }

    public void setPrechatSubmitFailureListener(ActionListenerFunction prechatSubmitFailureListener) {
        this.prechatSubmitFailureListener = prechatSubmitFailureListener;
    }

    /**
     * Maps each outer message to a Boolean. Only the pair's first element is used, and it is
     * stored as the question before the check.
     */
    public Flow<Boolean> observeOuterFirstMessage() {
        Flow<Pair<String, String>> outerMessages = chatController.observeOuterMessageSend();
        return FlowKt.map(outerMessages, (pair, continuation) -> {
            changeMainQuestionText(pair.getFirst());
            // Emits true when no online field is required (none is known before the form's data
            // has loaded), meaning the outer message can be sent without filling in the form.
            return !hasRequiredFields();
        });
    }

    private void changeMainQuestionText(String text) {
        ChatAttribute main = getMainAttribute();
        // Without a question field in the form, a standalone "#main" attribute is created so that
        // the text is still submitted as the question.
        if (main == null) {
            main = new ChatAttribute("#main", text);
        } else {
            main.setValueObject(text);
        }
        setAttributeValue(main, text);
    }

    public ChatShowcase getShowcase() {
        return showcase;
    }

    @NonNull
    public Map<String, String> getAttributeValuesErrors() {
        // Returns the live map, which submitPrechat fills and clears.
        return attributeValuesErrors;
    }

    /**
     * Later calls to start and submitPrechat use the new instances; a request already in flight
     * keeps its callbacks.
     */
    public void setChatApi(ChatApi chatApi, IStartConversationInteractor startConversationInteractor) {
        this.chatApi = chatApi;
        this.startConversationInteractor = startConversationInteractor;
    }
}
