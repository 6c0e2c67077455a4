/*
 * Keeps a set of audio items keyed by id and lets at most one of them be starting or playing on a
 * shared Player at any time. A tap on an item's view reaches onPlayControllerAction through its
 * PlayerViewProxy fallback action. That call ends any other pending or active playback, puts the
 * item into play-started mode and either starts the session at once or waits for the loader's
 * onSuccess callback. The map from views to proxies is shared with every item, so each item's
 * onBind can take over a view from another item. Session and load events are passed to the
 * optional Listener as item ids.
 */
package ru.weldalix.chat.chatsdk.audioplayer.presentation.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.weldalix.chat.chatsdk.audioplayer.presentation.MediaSource;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.PlaySessionListener;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.Player;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.ProgressViewInteractListener;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.StartPlayException;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.StartPositionSupplier;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerView;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerViewProxy;

/**
 * Менеджер проигрывания объектов {@link PlayListItem}.
 * <p>
 * Класс выполняет:
 * <ul>
 *     <li>хранение списка {@link PlayListItem}</li>
 *     <li>подписку на события из {@link PlayListItem};</li>
 *     <li>запуск проигрывания по событию от {@link PlayListItem};</li>
 *     <li>уведомление слушателя о событиях проигрывания через интерфейс {@link Listener}.</li>
 * </ul>
 *
 */
public class PlayListItemManager {
    /**
     * Shared with every PlayListItemImpl. It keeps the reverse link from a bound view to its
     * proxy, so that a view rebound to another item can be unbound from the old one.
     */
    private final Map<PlayerView, PlayerViewProxy> playViewProxyMap = new HashMap<>();

    /**
     * Ids are unique within the manager; add throws if an id is reused.
     */
    private final Map<Long, PlayListItemImpl> itemsMap = new HashMap<>();
    private final Player player;
    /**
     * The item put in play-started mode whose record is still loading. It is null once its session
     * starts, after a load error, or when the start is cancelled.
     */
    private PlayListItemImpl awaitingLoadItem;
    private Listener listener;

    /**
     * Конструктор.
     *
     * @param player аудио-проигрыватель
     */
    public PlayListItemManager(final Player player) {
        this.player = player;
    }

    /**
     * Возвращает проигрыватель аудио.
     *
     * @return проигрыватель
     */
    public Player getPlayer() {
        return player;
    }

    /**
     * Задает слушатель событий.
     *
     * @param listener слушатель
     */
    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    /**
     * Возвращает слушатель событий.
     *
     * @return слушатель
     */
    public Listener getListener() {
        return this.listener;
    }

    /**
     * Возвращает список объектов {@link PlayListItem}.
     *
     * @return список
     */
    public List<PlayListItem> getItems() {
        // Returns a copy in HashMap order, not insertion order, so changing the result does not
        // touch the manager.
        return itemsMap.isEmpty() ? Collections.<PlayListItem>emptyList() : new ArrayList<PlayListItem>(itemsMap.values());
    }

    /**
     * Содержит ли список {@link PlayListItem} объект с указанным идентификатором.
     *
     * @param id идентификатор объекта {@link PlayListItem}
     * @return {@code true}, если список содержит объект
     */
    public boolean contains(final long id) {
        return itemsMap.containsKey(id);
    }

    /**
     * Возвращает {@link PlayListItem} с указанным идентификатором.
     *
     * @param id идентификатор объекта {@link PlayListItem}
     * @return {@link PlayListItem}
     */
    public PlayListItem get(final long id) {
        return itemsMap.get(id);
    }

    /**
     * Добавляет в список {@link PlayListItem} объект с указанным идентификатором и аудио-записью, которую можно загрузить в {@link PlayListItemRecordLoader}.
     *
     * @param id идентификатор объекта {@link PlayListItem}, уникальный в рамках объекта {@link PlayListItemManager}
     * @param record загружаемые данные аудио-записи
     * @return {@link PlayListItem}
     */
    public PlayListItem add(final long id, final PlayListItemRecordLoader record) {
        // A duplicate id is rejected before any proxy or callbacks are created.
        if (contains(id)) {
            throw new IllegalStateException("Already contains item with id " + id);
        }
        final PlayerViewProxy playerViewProxy = new PlayerViewProxy();
        // The loader's duration becomes the progress maximum, which getStartPosition compares
        // against to decide on a restart from zero.
        playerViewProxy.setMaxProgress(record.getDurationMillis());
        final PlayListItemImpl itemImpl = new PlayListItemImpl(id, record, playerViewProxy, playViewProxyMap);
        // Callbacks are wired before the item is visible through itemsMap. The proxy and loader
        // then route events back to this manager.
        connect(itemImpl);
        itemsMap.put(id, itemImpl);
        return itemImpl;
    }

    /**
     * Удаляет из списка {@link PlayListItem} объект с указанным идентификатором.
     *
     * @param id идентификатор объекта {@link PlayListItem}
     */
    public void remove(final long id) {
        // An unknown id is ignored.
        final PlayListItemImpl itemImpl = itemsMap.remove(id);
        if (itemImpl != null) {
            disconnect(itemImpl);
        }
    }

    /**
     * Очищает список {@link PlayListItem}.
     */
    public void clear() {
        // disconnect may stop the player if this item is the one playing. The map itself is
        // cleared only after the loop, so it is not changed while being iterated.
        for (PlayListItemImpl itemImpl: itemsMap.values()) {
            disconnect(itemImpl);
        }
        itemsMap.clear();
    }

    /**
     * Останавливает проигрывание всех {@link PlayListItem}.
     */
    public void stopPlaying() {
        // A pending load is only cancelled, because no session exists yet; otherwise the live
        // session is stopped only if some item is still in play-started mode.
        if (awaitingLoadItem != null) {
            awaitingLoadItem.playerViewProxy.setInPlayStartedMode(false);
            awaitingLoadItem = null;
        } else if (getItemInPlayStartedModeId() != null) {
            stopPlaySession();
        }
    }

    /**
     * Отвязывает виджеты всех {@link PlayListItem} от текущих проигрывателей.
     */
    public void unbindViews() {
        // Only the view links are dropped; items stay in the list and keep their callbacks.
        for (PlayListItemImpl itemImpl: itemsMap.values()) {
            itemImpl.playerViewProxy.unbindPlayerView();
        }
        playViewProxyMap.clear();
    }

    /**
     * The anonymous callbacks capture itemImpl, so each event reaches the manager together with
     * the item it belongs to.
     */
    private void connect(final PlayListItemImpl itemImpl) {
        itemImpl.playerViewProxy.setFallbackPlayControllerAction(new Runnable() {
            @Override
            public void run() {
                onPlayControllerAction(itemImpl);
            }
        });
        itemImpl.playerViewProxy.setFallbackProgressViewInteractListener(new ProgressViewInteractListener() {
            @Override
            public void onStartChangeProgress() {
                // Dragging the progress bar cancels a pending restart from zero after completion,
                // so the next play starts at the chosen position.
                itemImpl.startNextPlayFromBegin = false;
            }

            @Override
            public void onProgressChange(final int position) {
            }

            @Override
            public void onFinishChangeProgress() {
                itemImpl.startNextPlayFromBegin = false;
            }
        });
        itemImpl.loader.setCallback(new PlayListItemRecordLoader.Callback() {
            @Override
            public void onStartLoad() {
                // The old media source is dropped while a reload runs.
                itemImpl.mediaSource = null;
            }

            @Override
            public void onSuccess(final MediaSource mediaSource) {
                onRecordLoaded(itemImpl, mediaSource);
            }

            @Override
            public void onError(final Exception error) {
                onRecordLoadError(itemImpl, error);
            }
        });
    }

    /**
     * The source is always stored. A session starts only if the user is still waiting for this
     * item; if the tap was cancelled or another item was tapped, the record is just kept for
     * later.
     */
    private void onRecordLoaded(final PlayListItemImpl itemImpl, final MediaSource mediaSource) {
        itemImpl.mediaSource = mediaSource;
        if (itemImpl == awaitingLoadItem) {
            awaitingLoadItem = null;
            startPlaySession(itemImpl);
        }
    }

    /**
     * The listener hears about every load error, even for items nobody is waiting on.
     */
    private void onRecordLoadError(final PlayListItemImpl itemImpl, final Exception error) {
        if (listener != null) {
            listener.onLoadError(itemImpl.getId(), error);
        }
        if (itemImpl == awaitingLoadItem) {
            itemImpl.playerViewProxy.setInPlayStartedMode(false);
            awaitingLoadItem = null;
        }
    }

    /**
     * Callbacks are cleared first so the removed item can no longer trigger playback or load
     * events.
     */
    private void disconnect(final PlayListItemImpl itemImpl) {
        itemImpl.playerViewProxy.setFallbackPlayControllerAction(null);
        itemImpl.playerViewProxy.setFallbackProgressViewInteractListener(null);
        itemImpl.loader.setCallback(null);
        final PlayerView view = itemImpl.playerViewProxy.unbindPlayerView();
        if (view != null) {
            playViewProxyMap.remove(view);
        }
        // A pending load for this item is cancelled; if this item is playing instead, the shared
        // session is stopped.
        if (itemImpl == awaitingLoadItem) {
            awaitingLoadItem.playerViewProxy.setInPlayStartedMode(false);
            awaitingLoadItem = null;
        } else if (itemImpl.playerViewProxy.isInPlayStartedMode()) {
            stopPlaySession();
        }
    }

    /**
     * Toggles playback for the tapped item: a second tap while its load is pending cancels the
     * wait, and any other tap starts it.
     */
    private void onPlayControllerAction(final PlayListItemImpl startingPlayItem) {
        if (startingPlayItem.playerViewProxy.isInPlayStartedMode()) {
            //stop logic
            if (startingPlayItem != awaitingLoadItem) {
                throw new AssertionError("Wrong awaitingLoadItem when isInPlayStartedMode() == true");
            }
            startingPlayItem.playerViewProxy.setInPlayStartedMode(false);
            awaitingLoadItem = null;
            return;
        }

        //start logic
        if (awaitingLoadItem != null) {
            if (startingPlayItem == awaitingLoadItem) {
                throw new AssertionError("Wrong awaitingLoadItem when isInPlayStartedMode() == false");
            }
            awaitingLoadItem.playerViewProxy.setInPlayStartedMode(false);
            awaitingLoadItem = null;
        } else if (getItemInPlayStartedModeId() != null) {
            stopPlaySession();
        }

        // The item is marked as started and pending before the loader is asked. A synchronous
        // onSuccess from onPlayFired then finds it in awaitingLoadItem and starts the session.
        startingPlayItem.playerViewProxy.setInPlayStartedMode(true);
        awaitingLoadItem = startingPlayItem;
        // false from onPlayFired means no load was begun, so the session is started directly with
        // the current mediaSource.
        if (!startingPlayItem.loader.onPlayFired()) {
            awaitingLoadItem = null;
            startPlaySession(startingPlayItem);
        }
    }

    /**
     * Linear scan; returns the first id whose proxy is in play-started mode, or null if none is.
     */
    private Long getItemInPlayStartedModeId() {
        for (Map.Entry<Long, PlayListItemImpl> entry: itemsMap.entrySet()) {
            if(entry.getValue().playerViewProxy.isInPlayStartedMode()) {
                return entry.getKey();
            }
        }
        return null;
    }

    private void startPlaySession(final PlayListItemImpl itemImpl) {
        // The listener is tied to this item before starting, so session events report this item's
        // id.
        player.setPlaySessionListener(createPlaySessionListener(itemImpl));
        try {
            // The item acts as the StartPositionSupplier, so the start point comes from its
            // getStartPosition.
            player.startPlaySession(itemImpl.mediaSource, itemImpl, itemImpl.playerViewProxy);
        } catch (StartPlayException exception) {
            itemImpl.playerViewProxy.setInPlayStartedMode(false);
            if (listener != null) {
                listener.onPlayError(itemImpl.getId(), exception);
            }
        }
    }

    private void stopPlaySession() {
        player.stop();
        // Detaches the listener built for the stopped item so its id is no longer reported.
        player.setPlaySessionListener(null);
    }

    private PlaySessionListener createPlaySessionListener(final PlayListItemImpl itemImpl) {
        return new PlaySessionListener() {
            @Override
            public void onStart(final int durationMillis) {
                if (listener != null) {
                    listener.onStartPlay(itemImpl.getId(), durationMillis);
                }
            }

            @Override
            public void onCompleted() {
                // After full playback the next start is forced to position zero, even though the
                // progress may not equal its maximum.
                itemImpl.startNextPlayFromBegin = true;
                if (listener != null) {
                    listener.onPlayCompleted(itemImpl.getId());
                }
            }

            @Override
            public void onError(final Exception exception) {
                if (listener != null) {
                    listener.onPlayError(itemImpl.getId(), exception);
                }
            }
        };
    }

    /**
     * Интерфейс слушания событий проигрывания.
     */
    public interface Listener {
        /**
         * Метод вызывается, если проигрывание в {@link PlayListItem} было начато или возобновлено.
         *
         * @param itemId идентификатор {@link PlayListItem}
         * @param millsPosition текущая позиция проигрывания
         */
        void onStartPlay(final long itemId, final int millsPosition);

        /**
         * Метод вызывается, если проигрывание в {@link PlayListItem} было завершено полностью.
         *
         * @param itemId идентификатор {@link PlayListItem}
         */
        void onPlayCompleted(final long itemId);

        /**
         * Метод вызывается, если при проигрывании в {@link PlayListItem} возникла ошибка.
         *
         * @param itemId идентификатор {@link PlayListItem}
         * @param error ошибка
         */
        void onPlayError(final long itemId, final Exception error);

        /**
         * Метод вызывается, если при загрузке аудио-записи в {@link PlayListItem} возникла ошибка.
         *
         * @param itemId идентификатор {@link PlayListItem}
         * @param error ошибка
         */
        void onLoadError(final long itemId, final Exception error);
    }


    /**
     * The manager's private item type. Its package-visible fields are read and written directly by
     * the manager's callbacks.
     */
    private static class PlayListItemImpl implements PlayListItem, StartPositionSupplier {
        final PlayListItemRecordLoader loader;
        final PlayerViewProxy playerViewProxy;
        private final long id;
        private final Map<PlayerView, PlayerViewProxy> playViewProxyMap;
        MediaSource mediaSource;
        /**
         * Set by a completed session and cleared by getStartPosition or by a progress drag.
         */
        boolean startNextPlayFromBegin = false;
        /**
         * Makes loader.onViewFirstTimeBound run only on the first bind in the item's lifetime.
         */
        private boolean recordObtainingStarted = false;

        PlayListItemImpl(final long id, PlayListItemRecordLoader loader,
                         PlayerViewProxy playerViewProxy,
                         final Map<PlayerView, PlayerViewProxy> playViewProxyMap) {
            this.id = id;
            this.loader = loader;
            this.playerViewProxy = playerViewProxy;
            this.playViewProxyMap = playViewProxyMap;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public void onBind(final PlayerView view) {
            // Rebinding the same view is a no-op, which keeps the map and the proxy unchanged.
            if (getBoundView() == view) {
                return;
            }
            if (!recordObtainingStarted) {
                recordObtainingStarted = true;
                loader.onViewFirstTimeBound();
            }
            final PlayerView oldBoundView = getBoundView();
            if (oldBoundView != null) {
                // The old view must map to this item's own proxy; any other result throws
                // AssertionError.
                PlayerViewProxy check = playViewProxyMap.remove(oldBoundView);
                if (check != playerViewProxy) {
                    throw new AssertionError("Wrong removed player view proxy");
                }
            }
            // A view recycled from another item is taken over: that item's proxy is unbound first,
            // so a view is never held by two proxies.
            PlayerViewProxy alreadyBoundProxy = playViewProxyMap.remove(view);
            if (alreadyBoundProxy != null) {
                PlayerView alreadyBoundView = alreadyBoundProxy.unbindPlayerView();
                if (alreadyBoundView != view) {
                    throw new AssertionError("Wrong unbounded player view");
                }
            }
            playerViewProxy.bind(view);
            playViewProxyMap.put(view, playerViewProxy);
        }

        @Override
        public PlayerView getBoundView() {
            return playerViewProxy.getBoundPlayerView();
        }

        @Override
        public void onUnbind() {
            // The map entry is removed only if a view was actually bound.
            final PlayerView lastPlayerView = playerViewProxy.unbindPlayerView();
            if (lastPlayerView != null) {
                playViewProxyMap.remove(lastPlayerView);
            }
        }

        @Override
        public int getStartPosition(final int duration) {
            // One-shot flag: it is reset on read, so only the first start after completion goes
            // back to zero.
            if (startNextPlayFromBegin) {
                startNextPlayFromBegin = false;
                return 0;
            } else {
                // Resumes from the bar's progress, but a bar at its maximum restarts. For example,
                // with a maximum of 5000, progress 5000 gives 0 and progress 1200 gives 1200.
                return playerViewProxy.getProgress() == playerViewProxy.getMaxProgress() ? 0 : playerViewProxy.getProgress();
            }
        }
    }
}
