package ru.weldalix.chat.chatsdk.audioplayer.presentation.list;

import ru.weldalix.chat.chatsdk.audioplayer.presentation.MediaSource;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.PlaySessionListener;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.Player;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.ProgressViewInteractListener;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.StartPlayException;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.StartPositionSupplier;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerView;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerViewProxy;

/**
 * Менеджер проигрывания аудио-записи, когда запись не добавлена в список {@link PlayListItemManager}.
 * <p>
 * Для проигрывания используется проигрыватель из {@link PlayListItemManager}. Для связки с виджетом
 * {@link PlayerView} используйте {@link #bindView(PlayerView) bindView(PlayerView)}, для сброса виджета
 * используйте {@link #unbindView()}.
 *
 */
public final class PlayOutOfListManager implements ProgressViewInteractListener, StartPositionSupplier, PlaySessionListener {
    private final MediaSource record;
    private final PlayerViewProxy playerViewProxy;
    private final PlayListItemManager playListItemManager;
    /**
     * Session id returned by the last successful start; it is compared with the player's last
     * session to learn whether the shared player still plays this record.
     */
    private Integer startPlaySessionAttemptId;
    private boolean startNextPlayFromBegin = false;

    /**
     * Конструктор.
     *
     * @param record аудио-запись
     * @param playListItemManager менеджер, проигрыватель которого используется для проигрывания
     * @param duration длительность аудио-записи или {@code null}. Если указана (не {@code null}),
     *                 она будет использована как максимальный прогресс в {@link PlayerView}.
     */
    public PlayOutOfListManager(MediaSource record, PlayListItemManager playListItemManager, Integer duration) {
        this.record = record;
        this.playListItemManager = playListItemManager;
        playerViewProxy = new PlayerViewProxy();
        playerViewProxy.setFallbackPlayControllerAction(new Runnable() {
            @Override
            public void run() {
                startPlay();
            }
        });
        playerViewProxy.setFallbackProgressViewInteractListener(this);
        if (duration != null) {
            // With no duration the max progress keeps the proxy default.
            playerViewProxy.setMaxProgress(duration);
        }
    }

    /**
     * Останавливает проигрывание, если последняя сессия проигрывателя запущена этим менеджером.
     *
     * @return результат остановки проигрывателя или {@code false}, если сессия не этого менеджера
     */
    public boolean stopPlaying() {
        if (startPlaySessionAttemptId != null) {
            Player player = getPlayer();
            // The player is shared with the list manager; if another session has started since,
            // this manager must not stop it.
            if (startPlaySessionAttemptId.equals(player.getLastSessionId())) {
                return player.stop();
            }
        }
        return false;
    }

    /**
     * Связывает с виджетом {@link PlayerView}.
     *
     * @param playerView используемый {@link PlayerView}
     */
    public void bindView(PlayerView playerView) {
        playerViewProxy.bind(playerView);
    }

    /**
     * Отвязывает проигрыватель от текущего виджета.
     *
     * @return связанный виджет {@link PlayerView} или {@code null}, если не связан
     */
    public PlayerView unbindView() {
        return playerViewProxy.unbindPlayerView();
    }

    @Override
    public void onStartChangeProgress() {
        startNextPlayFromBegin = false;
    }

    @Override
    public void onProgressChange(int millsPosition) {
        // empty method
    }
    @Override
    public void onFinishChangeProgress() {
        startNextPlayFromBegin = false;
    }

    @Override
    public int getStartPosition(int duration) {
        if (startNextPlayFromBegin) {
            startNextPlayFromBegin = false;
            return 0;
        } else {
            // A position equal to the max progress restarts from zero, so a record left at its end
            // plays again from the start.
            return playerViewProxy.getProgress() == playerViewProxy.getMaxProgress() ? 0 : playerViewProxy.getProgress();
        }
    }

    @Override
    public void onStart(int durationMillis) {
        // empty method
    }

    @Override
    public void onCompleted() {
        // After completion the next start is from zero until the user moves the progress bar.
        startNextPlayFromBegin = true;
    }

    @Override
    public void onError(Exception exception) {
        // empty method
    }

    private void startPlay() {
        Player player = getPlayer();
        // Setting this as session listener replaces the list manager's listener, so list items
        // stop getting events for the session.
        player.setPlaySessionListener(this);
        playerViewProxy.setInPlayStartedMode(true);
        try {
            startPlaySessionAttemptId = player.startPlaySession(record, PlayOutOfListManager.this, playerViewProxy);
        } catch (StartPlayException exception) {
            // On failure the attempt id keeps its old value, so stopPlaying() still compares
            // against the earlier session.
            playerViewProxy.setInPlayStartedMode(false);
        }
    }

    private Player getPlayer() {
        return playListItemManager.getPlayer();
    }
}
