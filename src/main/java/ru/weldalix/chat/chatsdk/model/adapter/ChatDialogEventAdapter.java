/*
 * Converts chat-API dialog events into the SDK's ChatEvent model objects. adapt maps each event of
 * a response through getChatEvent, using the response's account and attachment maps, and drops
 * events that yield null. getChatEvent picks a ChatEvent subtype by event type and hands
 * message-like types to helper builders. It then copies shared metadata such as account, ids and
 * timestamps onto the result. adaptSubmittedMessage converts one server event for a sent message
 * through the same message or voice builders, without account or file lookups.
 */
package ru.weldalix.chat.chatsdk.model.adapter;

import android.text.TextUtils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.List;
import java.util.Map;

import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatDialogEventsResponse;
import ru.weldalix.chat.chatsdk.chatapi.model.ChatKeyValueEntry;
import ru.weldalix.chat.chatsdk.chatapi.model.ChatLocation;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventType;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatAccount;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile;
import ru.weldalix.chat.chatsdk.model.event.ChatEvent;
import ru.weldalix.chat.chatsdk.model.event.ChatEventAgentHandling;
import ru.weldalix.chat.chatsdk.model.event.ChatEventAssign;
import ru.weldalix.chat.chatsdk.model.event.ChatEventRating;
import ru.weldalix.chat.chatsdk.model.event.ChatEventResolve;
import ru.weldalix.chat.chatsdk.model.event.ChatEventRouting;
import ru.weldalix.chat.chatsdk.model.event.ChatMessage;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageButton;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithAttachment;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithButtons;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithDetails;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithLocationRequest;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithLocationResponse;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithTooltip;
import ru.weldalix.chat.chatsdk.model.event.ChatRecord;
import ru.weldalix.chat.chatsdk.model.event.ChatSystemEvent;

public class ChatDialogEventAdapter {

    /**
     * Events whose type has no mapping, and voice messages without text, become null and are
     * removed. canShowRecordMessage (callers pass Utils.allowShowRecordMessage) makes voice
     * messages records.
     */
    public static List<ChatEvent> adapt(
            ChatDialogEventsResponse eventsResponse,
            boolean isHistory,
            boolean canShowRecordMessage
    ) {
        // Both maps are keyed by id and looked up per event: accounts by the event's account id,
        // files by the text view's attach id.
        final Map<Long, ChatAccount> accountMap = eventsResponse.getAccountMap();
        final Map<Long, ChatFile> filesMap = eventsResponse.getAttachmentsMap();

        // The response's event order is kept; only null results are filtered out, so the list can
        // be shorter than the input.
        return Stream.of(eventsResponse.getEvents())
                .map(event -> ChatDialogEventAdapter.getChatEvent(event, accountMap, filesMap, isHistory, canShowRecordMessage))
                .filter(event -> event != null).collect(Collectors.toList());
    }

    private static ChatEvent getChatEvent(
            ChatDialogEvent dialogEvent,
            Map<Long, ChatAccount> accountsMap,
            Map<Long, ChatFile> filesMap,
            boolean isHistory,
            boolean canShowRecordMessage
    ) {
        // The text view may be absent; the simple event types below then get null text.
        final ChatDialogEvent.EventTextView eventTextView = dialogEvent.getTextView();
        String textValue = eventTextView != null ? eventTextView.getText() : null;
        ChatEvent result = null;

        // Types not listed here reach default and produce null, which adapt then removes.
        switch (dialogEvent.getType()) {
            case AGENT_HANDLING:
                result = new ChatEventAgentHandling(
                        dialogEvent.getCreationTimestamp(),
                        dialogEvent.getDirection(),
                        textValue
                );
                break;
            case ASSIGN:
                result = new ChatEventAssign(
                        dialogEvent.getCreationTimestamp(),
                        dialogEvent.getDirection(),
                        textValue
                );
                break;
            case TEXT:
                result = adaptChatMessage(
                        dialogEvent
                );
                break;
            case VOICE_MESSAGE:
                // With records allowed, a voice message always becomes a ChatRecord, even without
                // a file. Otherwise it becomes a text message only when it carries text, and is
                // dropped when it does not.
                if (canShowRecordMessage) {
                    result = adaptChatVoiceMessage(dialogEvent, filesMap);
                } else if (dialogEvent.getTextView().getText() != null) {
                    result = adaptChatMessage(
                            dialogEvent
                    );
                }
                break;
            case ATTACH:
                result = adaptChatMessageWithAttachment(
                        dialogEvent,
                        accountsMap,
                        filesMap
                );
                break;
            case SELECTION:
                result = adaptChatMessageWithButtons(
                        dialogEvent,
                        accountsMap,
                        filesMap
                );
                break;
            case RESOLVE:
                result = new ChatEventResolve(dialogEvent.getCreationTimestamp(), dialogEvent.getDirection());
                break;
            case RATE_RESPONSE:
                result = adaptChatEventRating(dialogEvent);
                break;
            case SYSTEM:
            // Both system kinds map to the same ChatSystemEvent.
            case CHAT_SYSTEM:
                result = new ChatSystemEvent(
                        dialogEvent.getCreationTimestamp(),
                        dialogEvent.getDirection(),
                        textValue
                );
                break;
            case ROUTING:
                result = new ChatEventRouting(
                        dialogEvent.getCreationTimestamp(),
                        dialogEvent.getDirection(),
                        textValue
                );
                break;
            // An answer to a button selection is shown as an ordinary message, built the same way
            // as TEXT.
            case SELECTION_ANSWER:
                result = adaptChatMessage(
                        dialogEvent
                );
                break;
            case INPUT_REQUEST:
                result = adaptInputRequest(
                        dialogEvent,
                        accountsMap,
                        filesMap
                );
                break;
            default:
                break;
        }

        // Metadata is set here for every type, so the builders only fill in the fields that belong
        // to their subtype.
        if (result != null) {
            // Map.get yields null when the account id is not in the response, which leaves the
            // event without an account.
            result.setAccount(
                    accountsMap.get(dialogEvent.getAccountId())
            );
            result.setConversationId(
                    dialogEvent.getConversationId()
            );
            result.setShowcaseId(
                    dialogEvent.getShowcaseId()
            );
            result.setHistory(isHistory);
            // Only events that have a text view carry a user generated uid.
            if (eventTextView != null) {
                result.setUserGeneratedUid(eventTextView.getUserGeneratedUid());
            }
            result.setId(dialogEvent.getId());
            result.setReadTimestamp(dialogEvent.getReadTimestamp());
            result.setDeliverTimestamp(dialogEvent.getDeliverTimestamp());
        }

        return result;
    }

    /**
     * Unlike getChatEvent, this never sets an account or a user generated uid, and it marks the
     * event as live rather than history. Voice messages get a null files map, so the record has no
     * file and a duration of zero.
     */
    public static ChatEvent adaptSubmittedMessage(ChatDialogEvent serverEvent) {
        ChatEvent chatEvent = serverEvent.getType() == ChatDialogEventType.VOICE_MESSAGE
                ? adaptChatVoiceMessage(serverEvent, null) : adaptChatMessage(serverEvent);

        if (chatEvent != null) {
            chatEvent.setConversationId(serverEvent.getConversationId());
            chatEvent.setShowcaseId(serverEvent.getShowcaseId());
            chatEvent.setHistory(false);
            chatEvent.setId(serverEvent.getId());
            chatEvent.setReadTimestamp(serverEvent.getReadTimestamp());
            chatEvent.setDeliverTimestamp(serverEvent.getDeliverTimestamp());
        }

        return chatEvent;
    }

    /**
     * Starts as an empty record with no file and zero duration. The file and duration are filled
     * in only when the files map, the text view and a file for its attach id all exist.
     */
    private static ChatRecord adaptChatVoiceMessage(ChatDialogEvent dialogEvent, Map<Long, ChatFile> filesMap) {
        ChatRecord chatRecord = new ChatRecord(
                dialogEvent.getCreationTimestamp(),
                dialogEvent.getDirection(),
                null,
                null,
                0
        );

        if (filesMap != null) {
            ChatDialogEvent.EventTextView eventTextView = dialogEvent.getTextView();
            if (eventTextView != null) {
                ChatFile file = filesMap.get(eventTextView.getAttachId());
                if (file != null) {
                    chatRecord.setSourceFile(file);
                    chatRecord.setDurationMillis((int) eventTextView.getDuration());
                }
            }
        }
        return chatRecord;
    }

    /**
     * The subtype goes by precedence. Non-empty detailed text gives ChatMessageWithDetails, and a
     * non-empty tooltip gives ChatMessageWithTooltip. Failing both, a LOCATION attribute gives a
     * location request, coordinates give a location response, and anything else a plain
     * ChatMessage. For example, an event with both details and a LOCATION attribute becomes a
     * details message. TextUtils.isEmpty treats null and empty text alike.
     */
    private static ChatMessage adaptChatMessage(ChatDialogEvent dialogEvent) {
        ChatDialogEvent.EventTextView eventTextView = dialogEvent.getTextView();
        // Requires an event with a text view, which is read here without a null check.
        String detailedText = eventTextView.getDetailedText();
        if (TextUtils.isEmpty(detailedText)) {
            String tooltipText = eventTextView.getTooltipText();
            if (TextUtils.isEmpty(tooltipText)) {
                ChatKeyValueEntry chatKeyValueEntry = dialogEvent.getAttribute();
                if (null != chatKeyValueEntry && "LOCATION".equals(chatKeyValueEntry.getKey())) {
                    return new ChatMessageWithLocationRequest(
                            dialogEvent.getCreationTimestamp(),
                            dialogEvent.getDirection(),
                            dialogEvent.getTextView().getText(),
                            dialogEvent.getTextView().isHtml()
                    );
                } else if (null != dialogEvent.getLocation()) {
                    ChatLocation chatLocation = dialogEvent.getLocation();
                    ChatMessageWithLocationResponse chatMessage = new ChatMessageWithLocationResponse(
                            dialogEvent.getCreationTimestamp(),
                            dialogEvent.getDirection(),
                            dialogEvent.getTextView().getText(),
                            dialogEvent.getTextView().isHtml()
                    );
                    chatMessage.setLatitude(chatLocation.getLocLatitude());
                    chatMessage.setLongitude(chatLocation.getLocLongitude());
                    // The coordinates come from the server event itself, so the message starts in
                    // the SENT state.
                    chatMessage.setState(ChatMessageWithLocationResponse.State.SENT);
                    return chatMessage;
                } else {
                    return new ChatMessage(
                            dialogEvent.getCreationTimestamp(),
                            dialogEvent.getDirection(),
                            dialogEvent.getTextView().getText(),
                            dialogEvent.getTextView().isHtml()
                    );
                }
            } else {
                ChatMessageWithTooltip message = new ChatMessageWithTooltip(
                        dialogEvent.getCreationTimestamp(),
                        dialogEvent.getDirection(),
                        dialogEvent.getTextView().getText(),
                        dialogEvent.getTextView().isHtml()
                );
                message.setTooltipText(tooltipText);
                return message;
            }
        } else {
            ChatMessageWithDetails message = new ChatMessageWithDetails(
                    dialogEvent.getCreationTimestamp(),
                    dialogEvent.getDirection(),
                    dialogEvent.getTextView().getText(),
                    dialogEvent.getTextView().isHtml()
            );
            message.setDetails(detailedText);
            return message;
        }
    }

    /**
     * Here a LOCATION attribute takes priority over details and tooltip. In adaptChatMessage it is
     * checked only when both of those are empty.
     */
    private static ChatMessage adaptInputRequest(
            ChatDialogEvent event,
            Map<Long, ChatAccount> accountsMap,
            Map<Long, ChatFile> filesMap
    ) {
        ChatKeyValueEntry chatKeyValueEntry = event.getAttribute();
        if (null != chatKeyValueEntry && "LOCATION".equals(chatKeyValueEntry.getKey())) {
            return new ChatMessageWithLocationRequest(
                    event.getCreationTimestamp(),
                    event.getDirection(),
                    event.getTextView().getText(),
                    event.getTextView().isHtml()
            );
        } else {
            return adaptChatMessage(event);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private static ChatMessageWithAttachment adaptChatMessageWithAttachment(
            ChatDialogEvent dialogEvent,
            Map<Long, ChatAccount> accountsMap,
            Map<Long, ChatFile> filesMap
    ) {
        // Map.get returns null when no file matches the attach id, so the message can hold a null
        // attachment.
        ChatFile attachment = filesMap.get(dialogEvent.getTextView().getAttachId());

        return new ChatMessageWithAttachment(
                dialogEvent.getCreationTimestamp(),
                dialogEvent.getDirection(),
                dialogEvent.getTextView().getText(),
                attachment,
                dialogEvent.getTextView().isHtml()
        );
    }

    @SuppressWarnings("ConstantConditions")
    private static ChatMessageWithButtons adaptChatMessageWithButtons(
            ChatDialogEvent dialogEvent,
            Map<Long, ChatAccount> accountsMap,
            Map<Long, ChatFile> filesMap
    ) {
        ChatFile attachment = filesMap.get(dialogEvent.getTextView().getAttachId());

        // For each button entry, the value is passed first and the key second to
        // ChatMessageButton, in the entry order the server sent.
        List<ChatMessageButton> buttons = Stream.of(dialogEvent.getTextView().getButtons())
                .map(entry -> new ChatMessageButton(entry.getValue(), entry.getKey()))
                .collect(Collectors.toList());

        return new ChatMessageWithButtons(
                dialogEvent.getCreationTimestamp(),
                dialogEvent.getDirection(),
                dialogEvent.getTextView().getText(),
                dialogEvent.getTextView().isHtml(),
                buttons
        );
    }

    /**
     * The rating text counts only if it is all digits. "4" gives 4, while "4.5", "-1", empty text
     * or a missing text view all give 0.
     */
    private static ChatEventRating adaptChatEventRating(ChatDialogEvent dialogEvent) {
        ChatDialogEvent.EventTextView eventTextView = dialogEvent.getTextView();
        String ratingValue = eventTextView != null ? eventTextView.getText() : null;

        int rating = 0;

        if (ratingValue != null && ratingValue.matches("\\d+")) {
            rating = Integer.parseInt(ratingValue);
        }

        return new ChatEventRating(
                dialogEvent.getCreationTimestamp(),
                dialogEvent.getDirection(),
                rating
        );
    }
}
