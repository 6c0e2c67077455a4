/*
 * Plays audio into a PlayerView with at most one MediaPlayer in use at a time. A new session first
 * stops the old one, then a PlaySessionCreator takes a MediaPlayer from the MediaSource, prepares
 * it asynchronously and shows a preparing state on the view. When preparation ends it builds a
 * PlaySessionCallback over the player and hands it to a PlaySession that drives the view. Every
 * MediaPlayer callback checks that its player is still the current one, so events from a released
 * or replaced player are ignored. Sessions get increasing ids, and clearState releases the player
 * and ends whichever session phase is active.
 */
package ru.weldalix.chat.chatsdk.audioplayer.presentation;

import android.media.MediaPlayer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerView;

public final class Player {
    /**
     * Used as the tick interval of the PlaySession progress timer.
     */
    private static final int DEFAULT_PLAY_PROGRESS_VIEW_UPDATE_INTERVAL_MILLIS = 75;

    private int playProgressUpdateIntervalMillis = DEFAULT_PLAY_PROGRESS_VIEW_UPDATE_INTERVAL_MILLIS;
    @Nullable
    private PlaySessionListener playSessionListener;
    /**
     * Holds the id the next session will get; 0 means no session has been started yet.
     */
    private int sessionIdGen = 0;

    @Nullable
    private MediaPlayer currentMediaPlayer;
    @Nullable
    private PreparingPlaySession currentPreparingSession;
    @Nullable
    private PlaySession currentPlaySession;

    /**
     * Set interval for play progress view updating in milliseconds, default is {@link #DEFAULT_PLAY_PROGRESS_VIEW_UPDATE_INTERVAL_MILLIS}
     */
    public void setPlayProgressUpdateIntervalMillis(int playProgressUpdateIntervalMillis) {
        this.playProgressUpdateIntervalMillis = playProgressUpdateIntervalMillis;
    }

    /**
     * Set {@link PlaySessionListener} for listen play specific events
     */
    public void setPlaySessionListener(@Nullable PlaySessionListener playSessionListener) {
        this.playSessionListener = playSessionListener;
    }

    /**
     * Check the prepared {@link PlayerView} state and then start play new session,
     * previous run session (if exist) will be canceled.
     *
     * <b>All action with result of this method should be executed after checking incremented identifier
     * by {@link #getLastSessionId()}<b/>
     *
     * @param startPositionSupplier is a provider to determine start position of playing in milliseconds
     * @return identifier of created session
     * @see #startPlaySession(MediaSource, int, PlayerView)
     */
    public int startPlaySession(
            MediaSource mediaSource,
            @NonNull StartPositionSupplier startPositionSupplier,
            PlayerView playerView
    ) throws StartPlayException {
        // Releases any current player first; otherwise PlaySessionCreator.start would throw
        // IllegalStateException.
        stop();

        return startPlaySessionInternal(mediaSource, startPositionSupplier, playerView);
    }

    /**
     * Check the prepared {@link PlayerView} state and then start play new session from defined position,
     * previous run session (if exist) will be canceled.
     *
     * <b>All action with result of this method should be executed after checking incremented identifier
     * by {@link #getLastSessionId()}<b/>
     *
     * @param startPositionMillis defines start position of playing in milliseconds
     * @return identifier of created session
     * @see #startPlaySession(MediaSource, StartPositionSupplier, PlayerView)
     */
    public int startPlaySession(
            MediaSource mediaSource,
            int startPositionMillis,
            PlayerView playerView
    ) throws StartPlayException {
        // Wraps the fixed position in a supplier that ignores the media duration.
        return startPlaySession(mediaSource, mediaDurationMillis -> startPositionMillis, playerView);
    }

    /**
     * @return identifier of last run session if exist, {@code null} otherwise
     */
    @Nullable
    public Integer getLastSessionId() {
        // Ids start at 0, so after three starts sessionIdGen is 3 and this returns 2.
        return sessionIdGen == 0 ? null : sessionIdGen - 1;
    }

    /**
     * Forcibly stop play session
     *
     * @return {@code true} if was stopped run session, {@code false} if session was already stopped
     */
    public boolean stop() {
        return clearState();
    }

    /**
     * Does not stop the current session, so callers must have cleared the state first; the restart
     * path inside startPlayFrom relies on this after its own clearState.
     */
    private int startPlaySessionInternal(
            MediaSource mediaSource,
            @NonNull StartPositionSupplier startPositionSupplier,
            PlayerView playerView
    ) throws StartPlayException {
        // The id is taken before the creator starts, so a start that throws still uses up an id.
        int sessionId = sessionIdGen++;

        new PlaySessionCreator(
                mediaSource,
                startPositionSupplier,
                playerView,
                playSessionListener
        ).start();

        return sessionId;
    }

    private boolean clearState() {
        // The MediaPlayer reference is the marker of a live session: with no player, nothing is
        // cleaned up and false is returned.
        if (currentMediaPlayer != null) {
            currentMediaPlayer.release();
            currentMediaPlayer = null;
            if (currentPreparingSession != null) {
                // Closing as canceled also turns off a play mode the user chose during
                // preparation.
                currentPreparingSession.close(true);
                currentPreparingSession = null;
            }
            if (currentPlaySession != null) {
                // After a completion, the PlaySession has already stopped itself, so this call has
                // no further effect on it.
                currentPlaySession.stop();
                currentPlaySession = null;
            }
            return true;
        }
        return false;
    }

    private final class PlaySessionCreator implements
            MediaPlayer.OnPreparedListener,
            MediaPlayer.OnErrorListener,
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnInfoListener {
        private final MediaSource mediaSource;
        private final @NonNull
        StartPositionSupplier startPositionSupplier;
        private final PlayerView playerView;
        private final PlaySessionListener playSessionListener;

        private boolean isStarted = false;
        @Nullable
        private PlaySessionCallback playSessionCallback;

        PlaySessionCreator(
                MediaSource mediaSource,
                @NonNull StartPositionSupplier startPositionSupplier,
                PlayerView playerView,
                PlaySessionListener playSessionListener
        ) {
            this.mediaSource = mediaSource;
            this.startPositionSupplier = startPositionSupplier;
            this.playerView = playerView;
            this.playSessionListener = playSessionListener;
        }

        void start() throws StartPlayException {
            // One creator can start only once and only when no player is held.
            if (currentMediaPlayer != null) {
                throw new IllegalStateException("Stop previous play session before start new");
            } else if (isStarted) {
                throw new IllegalStateException("Already was started");
            }
            isStarted = true;
            currentMediaPlayer = mediaSource.onStartNewSession();
            // The listeners are set before preparation begins so that no callback from this player
            // is missed.
            currentMediaPlayer.setOnPreparedListener(this);
            currentMediaPlayer.setOnCompletionListener(this);
            currentMediaPlayer.setOnErrorListener(this);
            currentMediaPlayer.setOnInfoListener(this);
            try {
                mediaSource.setDataSource(currentMediaPlayer);
                currentMediaPlayer.prepareAsync();
            } catch (Throwable t) {
                // Releases the just-created player so a later session can start, then passes the
                // failure on to the caller.
                clearState();
                throw t;
            }
            // The preparing state is shown only after prepareAsync is accepted.
            currentPreparingSession = new PreparingPlaySession(playerView);
            currentPreparingSession.init();
        }

        @Override
        public void onPrepared(final MediaPlayer mp) {
            // Callbacks from a player that was released or replaced are ignored.
            if (mp != currentMediaPlayer) {
                return;
            }

            //init playerView
            currentPreparingSession.close(false);
            // The preparing state was closed as not canceled, so a play mode the user chose while
            // waiting survives for PlaySession.start to read.
            currentPreparingSession = null;
            int totalDurationMillis = mp.getDuration();
            // -1 means the duration is not available
            if (totalDurationMillis == -1) {
                // Progress and timers need a finite duration, so such media ends the session and
                // leaves play mode.
                playerView.setInPlayStartedMode(false);
                clearState();
                if (playSessionListener != null) {
                    playSessionListener.onError(new Exception("Playing media with unknown duration is not supported"));
                }
                return;
            }
            // This fallback restarts playback as a new session at the given position, using a
            // fixed-position supplier; startPlayFrom calls it when its player is no longer current
            // or seek or start failed.
            playSessionCallback = createPlaySessionCallback(mp, totalDurationMillis, startPositionMillis ->
                    {
                        try {
                            startPlaySessionInternal(mediaSource, mediaDurationMillis -> startPositionMillis,
                                    playerView);
                        } catch (StartPlayException e) {
                            if (playSessionListener != null) {
                                playSessionListener.onError(e);
                            }
                        }
                    }
            );

            //listener notification
            if (playSessionListener != null) {
                // The listener runs before the PlaySession exists and may start another session
                // itself.
                playSessionListener.onStart(playSessionCallback.getDurationMillis());
            }

            // Media player can be changed by user in PlaySessionListener.
            if (mp == currentMediaPlayer) {
                // start play session
                currentPlaySession =
                        new PlaySession(
                                playSessionCallback,
                                startPositionSupplier,
                                playerView,
                                playProgressUpdateIntervalMillis
                        );
                // Reached only while mp is still current, so a session started by the listener is
                // not overwritten.
                currentPlaySession.start();
            }
        }

        private PlaySessionCallback createPlaySessionCallback(
                MediaPlayer mediaPlayer,
                int durationMillis,
                StartPlaySessionCallback startPlaySessionCallback
        ) {
            return new PlaySessionCallback() {
                @Override
                int getDurationMillis() {
                    return durationMillis;
                }

                @Override
                void pause() {
                    // Pausing is skipped for a player that has been replaced, since that player
                    // was already released.
                    if (mediaPlayer == currentMediaPlayer) {
                        mediaPlayer.pause();
                    }
                }

                @Override
                boolean startPlayFrom(int position) {
                    // A player other than this one means this one was released, so it must not be
                    // touched.
                    boolean changedMediaPlayerExists = mediaPlayer != currentMediaPlayer;
                    boolean playStarted = false;
                    if (!changedMediaPlayerExists) {
                        try {
                            mediaPlayer.seekTo(position);
                            mediaPlayer.start();
                            playStarted = true;
                        } catch (IllegalStateException e) {
                            // An IllegalStateException from seekTo or start ends the session, and
                            // playback is retried in a new session.
                            clearState();
                            changedMediaPlayerExists = true;
                        }
                    }
                    if (changedMediaPlayerExists) {
                        startPlaySessionCallback.startPlaySession(position);
                    }

                    // Reports true only when this same player began playing; a restart in a new
                    // session still returns false, so the old PlaySession starts no timer.
                    return playStarted;
                }
            };
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != currentMediaPlayer) {
                return;
            }
            if (playSessionCallback != null) {
                // Runs the PlaySession's completion handler first, which leaves the view at full
                // progress and out of play mode before clearState releases the player.
                Runnable onCompleteListener = playSessionCallback.getOnCompleteListener();
                if (onCompleteListener != null) {
                    onCompleteListener.run();
                }
            }
            clearState();
            if (playSessionListener != null) {
                playSessionListener.onCompleted();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, final int what, final int extra) {
            // Only errors from the current player end the session and reach the listener.
            if (mp == currentMediaPlayer) {
                clearState();
                if (playSessionListener != null) {
                    playSessionListener.onError(new Exception(
                            String.format(
                                    Locale.US,
                                    "Media player error occurred: what=%d, extra=%d",
                                    what,
                                    extra)
                    ));
                }
            }
            // Returning true marks the error as handled, so MediaPlayer does not then call
            // onCompletion.
            return true;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Info events are not handled.
            return false;
        }
    }

    /**
     * Lets the PlaySessionCallback start a new session without depending on Player directly.
     */
    private interface StartPlaySessionCallback {
        void startPlaySession(int currentPosition);
    }

    private static final class PreparingPlaySession {
        private final PlayerView playerView;

        PreparingPlaySession(PlayerView playerView) {
            this.playerView = playerView;
        }

        void init() {
            // During preparation the play button only toggles the view's mode; that mode records
            // the user's choice for when the session starts.
            playerView.setPreparing(true);
            playerView.setPlayControllerAction(() ->
                    playerView.setInPlayStartedMode(!playerView.isInPlayStartedMode()));
        }

        void close(boolean canceled) {
            playerView.setPreparing(false);
            // Only a canceled preparation clears the play mode; a normal close keeps it so
            // playback can begin.
            if (canceled && playerView.isInPlayStartedMode()) {
                playerView.setInPlayStartedMode(false);
            }
            playerView.setPlayControllerAction(null);
        }
    }
}
