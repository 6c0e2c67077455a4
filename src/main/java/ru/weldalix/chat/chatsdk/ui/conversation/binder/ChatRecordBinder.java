/*
 * Binds voice-record items to audio player rows and keeps PlayListItemManager entries in step with
 * the records currently listed. prepare reuses an existing entry found under a record's own id or
 * under its fake record id, creating entries for the remaining records. It then removes every
 * entry that no listed record matched. bindViewHolder resolves the entry id through the proxy map,
 * creating the entry if it is missing, and passes item, entry and holder to the adapter delegate.
 * The delegate also creates and recycles the holders. The proxy map is filled only by prepare, so
 * an entry kept under a fake id is found only after prepare has seen that record.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItem;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItemManager;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItemRecordLoader;
import ru.weldalix.chat.chatsdk.model.event.ChatRecord;
import ru.weldalix.chat.chatsdk.ui.conversation.PlayListItemAdapterDelegate;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.RecordHolder;
import ru.weldalix.chat.chatsdk.ui.presentation.audioplayer.list.PlayListItemRecordLoaderFactory;

public final class ChatRecordBinder extends BaseConversationBinder<RecordHolder,ChatRecord> {

    private final PlayListItemManager playListItemManager;
    private final PlayListItemRecordLoaderFactory playListItemRecordLoaderFactory;
    private final PlayListItemAdapterDelegate playListItemAdapterDelegate;
    /**
     * Maps a record id to the fake record id whose existing manager entry it reuses. It is rebuilt
     * from scratch by each prepare.
     */
    private final Map<Long, Long> recordIdProxyMap = new HashMap<>();

    public ChatRecordBinder(final Activity activityContext,
                            PlayListItemManager playListItemManager,
                            PlayListItemRecordLoaderFactory playListItemRecordLoaderFactory) {
        super(activityContext);
        playListItemAdapterDelegate = new PlayListItemAdapterDelegate(new ChatEventStatusBinder(activityContext));
        this.playListItemManager = playListItemManager;
        this.playListItemRecordLoaderFactory = playListItemRecordLoaderFactory;
    }

    public void prepare(List<ChatRecord> list) {
        // Cleared so that mappings from a previous list do not survive into this one.
        recordIdProxyMap.clear();
        final Set<Long> existingRecordItems = new HashSet<>();
        for (ChatRecord chatRecord : list) {
            final long id = chatRecord.getId();
            if (playListItemManager.contains(id)) {
                existingRecordItems.add(id);
                continue;
            }
            final Long fakeRecordId = chatRecord.getFakeRecordId();
            // For example, record 42 with fake id 7: if the manager lacks 42 but has 7, the map
            // stores 42 to 7 and entry 7 is kept. If it has neither, add creates an entry under
            // 42.
            if (fakeRecordId != null && playListItemManager.contains(fakeRecordId)) {
                this.recordIdProxyMap.put(id, fakeRecordId);
                existingRecordItems.add(fakeRecordId);
                continue;
            }
            add(chatRecord);
            existingRecordItems.add(id);
        }
        // Any entry whose id was not kept above belongs to no listed record and is removed.
        final List<PlayListItem> items = playListItemManager.getItems();
        for (PlayListItem item : items) {
            if (!existingRecordItems.contains(item.getId())) {
                playListItemManager.remove(item.getId());
            }
        }
    }

    @Override
    public RecordHolder newViewHolder(ViewGroup parent) {
        return playListItemAdapterDelegate.onCreateViewHolder(parent);
    }

    @Override
    public void bindViewHolder(RecordHolder viewHolder, ChatRecord item, int position) {
        // Resolves through recordIdProxyMap first, falling back to the record's own id.
        final long id = getPlayListItemId(item);
        PlayListItem playListItem = playListItemManager.get(id);
        if (playListItem == null) {
            // Creates a missing entry on demand, so binding still works for a record that prepare
            // did not see.
            playListItem = add(item);
        }
        playListItemAdapterDelegate.onBindViewHolder(item, playListItem, viewHolder);
    }

    private long getPlayListItemId(ChatRecord item) {
        Long itemId = recordIdProxyMap.get(item.getId());
        if (itemId == null) {
            itemId = item.getId();
        }
        return itemId;
    }

    public void onViewRecycled(RecordHolder viewHolder) {
        playListItemAdapterDelegate.onViewRecycled(viewHolder);
    }

    private PlayListItem add(ChatRecord visitorRecord) {
        final PlayListItemRecordLoader playListItemRecordLoader = playListItemRecordLoaderFactory.createLoader(visitorRecord);
        // Entries created here are always keyed by the record's own id, never by its fake id.
        return playListItemManager.add(visitorRecord.getId(), playListItemRecordLoader);
    }
}
