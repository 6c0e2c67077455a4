/*
 * Turns a list of chat events into the rows of a RecyclerView and binds each row through a binder
 * chosen by its view type. showChatEvents copies the events, optionally inserts day separators,
 * drops events with nothing to show, frames them with header, footer, offline and error rows, and
 * hands the result to an AsyncListDiffer, which computes the changes off the main thread and
 * reports them to this adapter. The setters for the extra rows rebuild the list from the last kept
 * event snapshot. View-type numbers come from binderId, and the constructor registers one binder
 * for each supported type and direction pair.
 */
package ru.weldalix.chat.chatsdk.ui.conversation;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.AdapterListUpdateCallback;
import androidx.recyclerview.widget.AsyncDifferConfig;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.function.BiConsumer;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItemManager;
import ru.weldalix.chat.chatsdk.chatapi.config.RetrofitConfig;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatAccount;
import ru.weldalix.chat.chatsdk.chatapi.model.showcase.ChatShowcase;
import ru.weldalix.chat.chatsdk.controller.file.FileController;
import ru.weldalix.chat.chatsdk.model.errors.ChatError;
import ru.weldalix.chat.chatsdk.model.event.ChatDate;
import ru.weldalix.chat.chatsdk.model.event.ChatEvent;
import ru.weldalix.chat.chatsdk.model.event.ChatMessage;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithDetails;
import ru.weldalix.chat.chatsdk.model.event.ChatRecord;
import ru.weldalix.chat.chatsdk.model.event.ChatSystemEvent;
import ru.weldalix.chat.chatsdk.ui.BaseBinder;
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatDateBinder;
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatEventAgentHandlingBinder;
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatEventAssignBinder;
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatEventRatingBinder;
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatEventResolveBinder;
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatEventRoutingBinder;
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatMessageBinder;
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatMessageWithAttachmentBinder;
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatMessageWithButtonsBinder;
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatMessageWithDetailsBinder;
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatMessageWithLocationResponseBinder;
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatMessageWithRequestLocationBinder;
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatMessageWithTooltipBinder;
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatOfflineModeBinder;
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatRecordBinder;
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatSystemEventBinder;
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ErrorBinder;
import ru.weldalix.chat.chatsdk.ui.conversation.binder.FooterBinder;
import ru.weldalix.chat.chatsdk.ui.conversation.binder.HeaderBinder;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageWithDetailsHolder;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.RecordHolder;
import ru.weldalix.chat.chatsdk.ui.conversation.items.ErrorItem;
import ru.weldalix.chat.chatsdk.ui.conversation.items.FooterItem;
import ru.weldalix.chat.chatsdk.ui.conversation.items.HeaderItem;
import ru.weldalix.chat.chatsdk.ui.conversation.items.OfflineModeItem;
import ru.weldalix.chat.chatsdk.ui.presentation.audioplayer.list.PlayListItemRecordLoaderFactory;
import ru.weldalix.chat.chatsdk.util.Utils;

public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Binders keyed by the view-type number from binderId; a row can only be created for a key
     * registered in the constructor.
     */
    private SparseArray<BaseBinder> binderMap = new SparseArray<>();
    private BiConsumer<String, String> buttonListener = null;
    private HeaderItem headerItem = new HeaderItem();
    private FooterItem footerItem = new FooterItem();
    private ErrorItem errorItem = new ErrorItem();
    private OfflineModeItem offlineModeItem = new OfflineModeItem();
    private boolean areMessagesGroupedByDate;
    /**
     * The filtered, cloned events behind the rows now submitted, reused by the setters below to
     * rebuild the list without the caller's events.
     */
    private List<ChatEvent> chatEventsSnapshot = Collections.emptyList();
    private FileController fileController;
    /**
     * Kept apart from binderMap so showChatEvents can hand it the voice records and onViewRecycled
     * can release record holders.
     */
    private final ChatRecordBinder chatRecordBinder;
    private View.OnClickListener historyButtonClickListener;
    private MessageShownListener messageShownListener;
    private LocationShareClickListener locationShareClickListener;
    private ChatShowcase chatShowcase;

    /**
     * Both getCurrentList and the diff result go through this differ, so row positions always
     * refer to its current list, not to the list last passed to submitList.
     */
    private final AsyncListDiffer<ConversationListItemWrapper> listDiffer = new AsyncListDiffer<>(
            new AdapterListUpdateCallback(this),
            new AsyncDifferConfig.Builder<>(new DiffUtil.ItemCallback<ConversationListItemWrapper>() {
                @Override
                public boolean areItemsTheSame(@NonNull ConversationListItemWrapper oldItem,
                                               @NonNull ConversationListItemWrapper newItem) {
                    // Same wrapper instance: the same row.
                    if (oldItem == newItem) {
                        return true;
                    } else if (oldItem.type == ConversationListItemWrapper.Type.ChatEvent
                            && newItem.type == ConversationListItemWrapper.Type.ChatEvent) {
                        final ChatEvent oldEvent = (ChatEvent) oldItem.item;
                        final ChatEvent newEvent = (ChatEvent) newItem.item;
                        // Event rows are matched by id, so a cloned event with the same id counts
                        // as the same row and only its contents are compared.
                        return oldEvent.getId() == newEvent.getId();
                    } else if (oldItem.type == ConversationListItemWrapper.Type.Error
                            && newItem.type == ConversationListItemWrapper.Type.Error) {
                        final String oldError = ((ErrorItem) oldItem.item).getErrorMessage();
                        final String newError = ((ErrorItem) newItem.item).getErrorMessage();
                        // Error rows are matched by message text, with two null messages counting
                        // as a match.
                        return oldError == null ? newError == null : oldError.equals(newError);
                    } else if (oldItem.type == ConversationListItemWrapper.Type.OfflineMode
                            && newItem.type == ConversationListItemWrapper.Type.OfflineMode) {
                        final String oldOfflineMessage = ((OfflineModeItem) oldItem.item).getOfflineModeMessage();
                        final String newOfflineMessage = ((OfflineModeItem) newItem.item).getOfflineModeMessage();
                        return oldOfflineMessage == null ? newOfflineMessage == null : oldOfflineMessage.equals(newOfflineMessage);
                    } else {
                        // Header and footer rows land here, as do rows of different types, so each
                        // newly built header or footer wrapper counts as a new row.
                        return false;
                    }
                }

                @Override
                public boolean areContentsTheSame(@NonNull ConversationListItemWrapper oldItem,
                                                  @NonNull ConversationListItemWrapper newItem) {
                    // Decides whether a matched row is rebound; it falls through to the wrapper's
                    // equals, which compares the wrapped items.
                    return oldItem.equals(newItem);
                }
            }).build()
    );

    public List<ConversationListItemWrapper> getCurrentList() {
        return listDiffer.getCurrentList();
    }

    /**
     * Rebuilds every row from events and submits them; the caller's list is never changed, since
     * grouping works on a copy and every kept event is cloned.
     */
    public void showChatEvents(final List<ChatEvent> events) {
        final List<ChatEvent> snapshot = new ArrayList<>();
        // The unmodifiable view shows the events added to snapshot later in this call, so the
        // field always ends up holding exactly the kept clones.
        chatEventsSnapshot = Collections.unmodifiableList(snapshot);

        // Room for the events plus some of the extra rows; the list grows if all four are shown.
        final List<ConversationListItemWrapper> wrappers = new ArrayList<>(events.size() + 3);

        List<ChatEvent> eventList = events;

        // When grouping is on, a date row goes between two neighbours that fall on different
        // calendar days in the default time zone. No date row goes before the first event.
        if (areMessagesGroupedByDate) {
            eventList = new ArrayList<>(eventList);
            // The bound is read on each pass, so inserted rows are walked too. For a list of
            // events on day 1 and day 2, i=0 inserts a date at index 1, and i=1 then meets that
            // date and skips, so each day boundary gets one date row.
            for (int i = 0; i < eventList.size() - 1; i++) {
                ChatEvent currentEvent = eventList.get(i);
                ChatEvent nextEvent = eventList.get(i + 1);
                // Skipping pairs that already contain a date keeps a rebuilt snapshot, which holds
                // earlier date rows, from gaining a second separator at the same boundary.
                if (nextEvent.getType() != ChatEvent.EventType.DATE && currentEvent.getType() != ChatEvent.EventType.DATE) {
                    Calendar firstDate = Calendar.getInstance();
                    firstDate.setTime(eventList.get(i).getEventTimestamp());
                    Calendar secondDate = Calendar.getInstance();
                    secondDate.setTime(eventList.get(i + 1).getEventTimestamp());
                    if (firstDate.get(Calendar.YEAR) != secondDate.get(Calendar.YEAR)
                            || firstDate.get(Calendar.DAY_OF_YEAR) != secondDate.get(Calendar.DAY_OF_YEAR)) {
                        eventList.add(i + 1, new ChatDate(nextEvent.getEventTimestamp()));
                    }
                }
            }
        }

        // The header, when present, is always the first row, above the oldest event.
        if (headerItem.isHistoryAvailable()) {
            wrappers.add(new ConversationListItemWrapper(headerItem));
        }

        ChatEvent prevEvent = null;
        for (ChatEvent event : eventList) {
            try {
                // Work goes on a clone so setSameOperatorAgain and later row changes never touch
                // the caller's objects; any other class from clone is refused, because binder
                // selection and the instanceof checks rely on the real class.
                final ChatEvent copiedEvent = (ChatEvent) event.clone();
                if (copiedEvent.getClass() != event.getClass()) {
                    throw new RuntimeException("Assume clone return same class");
                }

                if (copiedEvent instanceof ChatMessage) {
                    ChatMessage message = (ChatMessage) copiedEvent;
                    // prevEvent is the last event kept, so a skipped blank event never counts as a
                    // neighbour, while a date row does.
                    message.setSameOperatorAgain(checkSameOperatorAgain(prevEvent, message));
                }

                // A skipped event also stays out of the snapshot, so later rebuilds from the
                // snapshot never see it again.
                if (isBlankEvent(copiedEvent)) {  // skip events with no text to show
                    continue;
                }

                snapshot.add(copiedEvent);
                wrappers.add(new ConversationListItemWrapper(copiedEvent));
                prevEvent = copiedEvent;
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
        }

        // The order after the events is fixed: welcome footer, then offline notice, then error.
        if (footerItem.isShowWelcomeMessage()) {
            wrappers.add(new ConversationListItemWrapper(footerItem));
        }

        if (offlineModeItem.isShowOfflineModeMessage()) {
            wrappers.add(new ConversationListItemWrapper(offlineModeItem));
        }

        if (errorItem.isShowErrorMessage()) {
            wrappers.add(new ConversationListItemWrapper(errorItem));
        }

        // The record binder is given every voice record in display order before the differ applies
        // the new list.
        List<ChatRecord> records = new ArrayList<>();
        for (ChatEvent event : snapshot) {
            if (event instanceof ChatRecord) {
                records.add((ChatRecord) event);
            }
        }
        chatRecordBinder.prepare(records);

        // The diff runs in the background, so getCurrentList, getItemCount and the bind methods
        // keep the old rows until the update lands.
        listDiffer.submitList(wrappers);
    }

    /**
     * Only the four status event types and system events can be blank: the first four take their
     * text from the showcase, system events from the event itself. TextUtils.isEmpty treats both
     * null and the empty string as blank.
     */
    private boolean isBlankEvent(ChatEvent event) {
        String text;
        if (event.getType() == ChatEvent.EventType.ASSIGN) {
            text = chatShowcase.getAssignText();
        } else if (event.getType() == ChatEvent.EventType.RESOLVE) {
            text = chatShowcase.getResolveText();
        } else if (event.getType() == ChatEvent.EventType.ROUTING) {
            text = chatShowcase.getRouteText();
        } else if (event.getType() == ChatEvent.EventType.AGENT_HANDLING) {
            text = chatShowcase.getAgentHandlingText();
        } else if (event.getType() == ChatEvent.EventType.SYSTEM) {
            text = ((ChatSystemEvent) event).getText();
        } else {
            return false;
        }
        return TextUtils.isEmpty(text);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Relies on every view type from getItemViewType having a binder in binderMap.
        return binderMap.get(viewType).newViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final ConversationListItemWrapper wrapper = listDiffer.getCurrentList().get(position);
        //noinspection unchecked
        binderMap.get(holder.getItemViewType()).bindViewHolder(holder, wrapper.item, position);
        // The listener fires on every bind, so an event rebound on scrolling or after
        // notifyDataSetChanged is reported again.
        if (wrapper.type == ConversationListItemWrapper.Type.ChatEvent && messageShownListener != null) {
            ChatEvent item = (ChatEvent) wrapper.item;
            messageShownListener.onMessageShown(item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        final ConversationListItemWrapper wrapper = listDiffer.getCurrentList().get(position);
        if (wrapper.type == ConversationListItemWrapper.Type.ChatEvent) {
            ChatEvent event = (ChatEvent) wrapper.item;
            // Event rows take their view type from both event type and direction, so one event
            // type may use different binders per side.
            return binderId(wrapper.type, event.getType(), event.getDirection());
        }
        return binderId(wrapper.type);
    }

    @Override
    public int getItemCount() {
        return listDiffer.getCurrentList().size();
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Only record holders need their recycling forwarded to the record binder.
        if (holder instanceof RecordHolder) {
            chatRecordBinder.onViewRecycled((RecordHolder) holder);
        }
    }

    /**
     * Each of these setters changes one extra row and rebuilds all rows from the snapshot, which
     * clones the events again.
     */
    public void setHistoryAvailable(boolean historyAvailable) {
        headerItem.setHistoryAvailable(historyAvailable);
        showChatEvents(chatEventsSnapshot);
    }

    public void setInlinePrechat(boolean enabled, String welcomeMessage) {
        this.footerItem.setShowWelcomeMessage(enabled);
        footerItem.setWelcomeMessage(welcomeMessage);
        showChatEvents(chatEventsSnapshot);
    }

    public void setErrorMessage(@Nullable ChatError error){
        // A new item, as the differ compares the shown row's item with the new one: a changed
        // message on the same item would leave the old text on screen.
        errorItem = new ErrorItem();
        errorItem.setErrorMessage(error);
        showChatEvents(chatEventsSnapshot);
    }

    public void setOfflineModeMessage(@Nullable String offlineModeMessage){
        offlineModeItem.setOfflineModeMessage(offlineModeMessage);
        showChatEvents(chatEventsSnapshot);
    }

    /**
     * Reads the visibility flag of the error item built by the last setErrorMessage call.
     */
    public boolean isErrorAvailable(){
        return errorItem.isShowErrorMessage();
    }

    /**
     * Header is the second Type constant, so this value is 1.
     */
    public static final int HEADER_VIEW_TYPE = binderId(ConversationListItemWrapper.Type.Header);


    /**
     * Event types are offset by the number of Type constants, so event ids never clash with the 0
     * to 4 of the plain row types. For example, an event type with ordinal 2 and a direction with
     * ordinal 1 give 5 + 2 + 100 = 107; pairs stay distinct while there are fewer than 100 event
     * types.
     */
    private static int binderId(ConversationListItemWrapper.Type objectType, ChatEvent.EventType eventType, ChatDialogEventDirection direction) {
        if (objectType == ConversationListItemWrapper.Type.ChatEvent) {
            return ConversationListItemWrapper.Type.values().length + ((eventType.ordinal() + direction.ordinal() * 100));
        }
        return objectType.ordinal();
    }

    private static int binderId(ChatEvent.EventType eventType, ChatDialogEventDirection direction) {
        return binderId(ConversationListItemWrapper.Type.ChatEvent, eventType, direction);
    }

    /**
     * Only for non-event types: passing ChatEvent here would dereference the null event type.
     */
    private static int binderId(ConversationListItemWrapper.Type objectType) {
        return binderId(objectType, null, null);
    }

    /**
     * Reads three theme flags, builds one image loader shared by all message binders, and
     * registers a binder for each supported row type. chatShowcase and fileController must not be
     * null, as both are used at once.
     */
    public ConversationAdapter(Activity activity,
                               AdapterEventListener eventListener,
                               final ChatShowcase chatShowcase,
                               FileController fileController,
                               PlayListItemManager playbackManager,
                               PlayListItemRecordLoaderFactory recordLoaderFactory) {
        this.chatShowcase = chatShowcase;
        boolean forceTimeStatus = Utils.getBooleanFromTheme(activity, R.attr.nchat_is_time_status_inside_bubble);
        boolean operatorNameInsideBubble = Utils.getBooleanFromTheme(activity, R.attr.nchat_is_operator_name_inside_bubble);
        areMessagesGroupedByDate = Utils.getBooleanFromTheme(activity, R.attr.nchat_are_messages_grouped_by_date);

        // Without stable ids RecyclerView matches rows only through the change notices the differ
        // sends.
        setHasStableIds(false);

        // Images load through the same HTTP client configuration as the chat API.
        OkHttp3Downloader okHttp3Downloader = new OkHttp3Downloader(RetrofitConfig.getClient(activity));
        Picasso picasso = new Picasso.Builder(activity).downloader(okHttp3Downloader).build();

        this.fileController = fileController;

        binderMap.put(binderId(ConversationListItemWrapper.Type.Header), new HeaderBinder(activity));
        binderMap.put(binderId(ConversationListItemWrapper.Type.Footer), new FooterBinder(activity));
        binderMap.put(binderId(ConversationListItemWrapper.Type.Error), new ErrorBinder(activity));
        binderMap.put(binderId(ConversationListItemWrapper.Type.OfflineMode), new ChatOfflineModeBinder(activity));

        // Only the pairs registered here can be shown; an event whose type and direction have no
        // entry, such as a visitor's tooltip message, would find no binder in onCreateViewHolder.
        binderMap.put(binderId(ChatEvent.EventType.MESSAGE, ChatDialogEventDirection.TO_VISITOR), new ChatMessageBinder(activity, fileController.getConfig(), picasso, true, forceTimeStatus, operatorNameInsideBubble, areMessagesGroupedByDate));
        binderMap.put(binderId(ChatEvent.EventType.MESSAGE_ATTACHMENT, ChatDialogEventDirection.TO_VISITOR), new ChatMessageWithAttachmentBinder(activity, eventListener, fileController.getConfig(), picasso, fileController, true, forceTimeStatus, operatorNameInsideBubble, areMessagesGroupedByDate));

        binderMap.put(binderId(ChatEvent.EventType.MESSAGE, ChatDialogEventDirection.FROM_VISITOR), new ChatMessageBinder(activity, fileController.getConfig(), picasso, false, forceTimeStatus, operatorNameInsideBubble, areMessagesGroupedByDate));
        binderMap.put(binderId(ChatEvent.EventType.MESSAGE_ATTACHMENT, ChatDialogEventDirection.FROM_VISITOR), new ChatMessageWithAttachmentBinder(activity, eventListener, fileController.getConfig(), picasso, fileController, false, forceTimeStatus, operatorNameInsideBubble, areMessagesGroupedByDate));

        binderMap.put(binderId(ChatEvent.EventType.MESSAGE_BUTTONS, ChatDialogEventDirection.TO_VISITOR), new ChatMessageWithButtonsBinder(activity, fileController.getConfig(), picasso, this::onMessageButtonClick, true, forceTimeStatus, operatorNameInsideBubble, areMessagesGroupedByDate));
        binderMap.put(binderId(ChatEvent.EventType.MESSAGE_DETAILS, ChatDialogEventDirection.TO_VISITOR), new ChatMessageWithDetailsBinder(activity, fileController.getConfig(), picasso,
                (MessageWithDetailsHolder holder, ChatMessageWithDetails chatMessage) -> {
                    // The row's item now: a list submitted after the row was bound holds new
                    // copies, and an unchanged row is not bound again.
                    ChatMessageWithDetails current = (ChatMessageWithDetails) listDiffer.getCurrentList().get(holder.getAdapterPosition()).item;
                    // The toggle flips the flag on the row's current item and then rebinds every
                    // row, because the differ cannot see an in-place change to an item.
                    boolean isExpand = current.isExpanded();
                    holder.setExpand(isExpand);
                    current.setExpanded(!isExpand);
                    this.notifyDataSetChanged();
                }, true, forceTimeStatus, operatorNameInsideBubble, areMessagesGroupedByDate));


        binderMap.put(binderId(ChatEvent.EventType.MESSAGE_TOOLTIP, ChatDialogEventDirection.TO_VISITOR), new ChatMessageWithTooltipBinder(activity, fileController.getConfig(), picasso, true, forceTimeStatus, operatorNameInsideBubble, areMessagesGroupedByDate));
        // Status binders get the showcase text once here, while isBlankEvent reads the showcase
        // again on each rebuild.
        binderMap.put(binderId(ChatEvent.EventType.ROUTING, ChatDialogEventDirection.NONE), new ChatEventRoutingBinder(activity, chatShowcase.getRouteText()));
        binderMap.put(binderId(ChatEvent.EventType.MESSAGE_REQUEST_LOCATION, ChatDialogEventDirection.TO_VISITOR), new ChatMessageWithRequestLocationBinder(activity, fileController.getConfig(), picasso, view -> onLocationShareClick(), true, forceTimeStatus, operatorNameInsideBubble, areMessagesGroupedByDate));
        binderMap.put(binderId(ChatEvent.EventType.MESSAGE_LOCATION_RESPONSE, ChatDialogEventDirection.FROM_VISITOR), new ChatMessageWithLocationResponseBinder(activity, fileController.getConfig(), picasso, false, forceTimeStatus, areMessagesGroupedByDate));
        binderMap.put(binderId(ChatEvent.EventType.ASSIGN, ChatDialogEventDirection.NONE), new ChatEventAssignBinder(activity, chatShowcase.getAssignText()));
        binderMap.put(binderId(ChatEvent.EventType.RESOLVE, ChatDialogEventDirection.NONE), new ChatEventResolveBinder(activity, chatShowcase.getResolveText()));
        binderMap.put(binderId(ChatEvent.EventType.RATING, ChatDialogEventDirection.FROM_VISITOR), new ChatEventRatingBinder(activity));
        binderMap.put(binderId(ChatEvent.EventType.AGENT_HANDLING, ChatDialogEventDirection.NONE), new ChatEventAgentHandlingBinder(activity, chatShowcase.getAgentHandlingText()));
        binderMap.put(binderId(ChatEvent.EventType.SYSTEM, ChatDialogEventDirection.NONE), new ChatSystemEventBinder(activity));
        binderMap.put(binderId(ChatEvent.EventType.DATE, ChatDialogEventDirection.NONE), new ChatDateBinder(activity));

        // Voice records are registered only for visitor-sent messages.
        int recordBinderId = binderId(ChatEvent.EventType.RECORD, ChatDialogEventDirection.FROM_VISITOR);
        chatRecordBinder = new ChatRecordBinder(activity, playbackManager, recordLoaderFactory);
        binderMap.put(recordBinderId, chatRecordBinder);
    }

    public void setButtonListener(@Nullable BiConsumer<String, String> buttonListener) {
        this.buttonListener = buttonListener;
    }

    /**
     * Listener calls here and below do nothing until the matching listener is set.
     */
    public void onHistoryButtonClicked(View v) {
        if (historyButtonClickListener != null)
            historyButtonClickListener.onClick(v);
    }

    public void setOnHistoryButtonClickListener(View.OnClickListener listener) {
        historyButtonClickListener = listener;
    }

    public void onMessageButtonClick(String text, String value) {
        if (buttonListener != null)
            buttonListener.accept(text, value);
    }

    public void onLocationShareClick() {
        if (locationShareClickListener != null)
            locationShareClickListener.onLocationShareClicked();
    }

    public void setMessageShownListener(MessageShownListener messageShownListener) {
        this.messageShownListener = messageShownListener;
    }

    public void setLocationShareClickListener(LocationShareClickListener locationShareClickListener) {
        this.locationShareClickListener = locationShareClickListener;
    }

    /**
     * Returns true only when both the message and the previous event go to the visitor, the
     * previous event is a ChatMessage, both accounts are present and their ids are equal; a null
     * previous event, as for the first row, gives false.
     */
    private boolean checkSameOperatorAgain(ChatEvent firstEvent, ChatMessage message) {
        if (firstEvent == null) return false;
        if (message.getDirection() == ChatDialogEventDirection.TO_VISITOR &&
                firstEvent.getDirection() == ChatDialogEventDirection.TO_VISITOR) {
            if (message.getAccount() == null) return false;
            ChatAccount firstAccount = message.getAccount();

            if (!(firstEvent instanceof ChatMessage)) return false;
            ChatAccount secondAccount = ((ChatMessage) firstEvent).getAccount();
            if (secondAccount == null) return false;

            return firstAccount.getAccountId() == secondAccount.getAccountId();
        } else {
            return false;
        }
    }
}
