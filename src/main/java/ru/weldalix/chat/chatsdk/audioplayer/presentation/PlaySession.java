/*
 * Binds one playback session to a PlayerView and drives it through a PlaySessionCallback: start
 * wires the view's play button and progress-drag listener to this session, sets the view's range
 * and start position, and begins playback only if the view is already in play mode. While playing,
 * a CountDownTimer moves the view's progress forward and is cancelled whenever the user drags the
 * progress, pauses or the session stops. The session is one-shot, so each start, stop or
 * completion takes effect at most once, and stop or completion unhooks every listener that start
 * set.
 */
package ru.weldalix.chat.chatsdk.audioplayer.presentation;

import android.os.CountDownTimer;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerView;

final class PlaySession implements ProgressViewInteractListener {
    private final PlaySessionCallback playSessionCallback;
    @NonNull
    private final StartPositionSupplier startPositionSupplier;
    private final PlayerView playerView;
    private final int playProgressUpdateIntervalMillis;

    /**
     * Together these flags make the session one-shot: start runs at most once and never after
     * stop, and the cleanup in stopInternal runs at most once.
     */
    private boolean wasStarted = false;
    private boolean wasStopped = false;
    /**
     * Mirrors the view's play mode after start; it is flipped on each button press even when
     * startPlayFrom fails.
     */
    private boolean isPlaying;
    @Nullable
    private CountDownTimer updateProgressTimer;

    PlaySession(
            PlaySessionCallback playSessionCallback,
            @NonNull StartPositionSupplier startPositionSupplier,
            PlayerView playerView,
            int playProgressUpdateIntervalMillis
    ) {
        this.playSessionCallback = playSessionCallback;
        this.startPositionSupplier = startPositionSupplier;
        this.playerView = playerView;
        this.playProgressUpdateIntervalMillis = playProgressUpdateIntervalMillis;
    }

    void start() {
        if (wasStarted || wasStopped) {
            return;
        }

        wasStarted = true;
        int totalDurationMillis = playSessionCallback.getDurationMillis();
        // The supplier gets the full duration, so it can pick a position relative to it; a
        // constant supplier just ignores it.
        int startPositionMillis = startPositionSupplier.getStartPosition(totalDurationMillis);

        playSessionCallback.setOnCompleteListener(this::onPlayCompleted);

        initViewOnStart(startPositionMillis);
        connectToView();
        // The view's play mode, which the user may have toggled while the media was preparing,
        // decides whether playback begins at once or the session waits paused at the start
        // position.
        isPlaying = playerView.isInPlayStartedMode();
        if (isPlaying) {
            playSessionCallback.startPlayFrom(startPositionMillis);
            // The timer runs only for the remaining time: with a duration of 10000 and a start of
            // 4000 it runs for 6000 ms.
            startUpdateProgressTimer(totalDurationMillis - startPositionMillis);
        }
    }

    void stop() {
        if (stopInternal()) {
            resetViewOnStop();
        }
    }

    @Override
    public void onProgressChange(int progressMillis) {
        // do nothing
    }

    @Override
    public void onStartChangeProgress() {
        // Stops the timer so its ticks don't overwrite the position the user is dragging to.
        clearTimer();
    }

    @Override
    public void onFinishChangeProgress() {
        // Resumes from the dragged position only if playing; while paused, the new position is
        // used at the next button press.
        if (isPlaying) {
            startPlayFromCurrentPosition();
        }
    }

    private void onPlayControllerAction() {
        // The view's mode is set before acting, using the old value of isPlaying.
        playerView.setInPlayStartedMode(!isPlaying);
        if (!isPlaying) {
            // A progress left at the maximum would start play at the end, so it is rewound to 0
            // first.
            resetProgressIfMaxReached();
            startPlayFromCurrentPosition();
        } else {
            clearTimer();
            playSessionCallback.pause();
        }
        isPlaying = !isPlaying;
    }

    private void resetProgressIfMaxReached() {
        if (playerView.getProgress() == playerView.getMaxProgress()) {
            playerView.setProgress(0);
        }
    }

    private void onPlayCompleted() {
        // The view is updated only if this is the first stop of a started session; after that the
        // view is disconnected and left as it is.
        if (stopInternal()) {
            playerView.setInPlayStartedMode(false);
            playerView.setProgress(playerView.getMaxProgress());
        }
    }

    private void startPlayFromCurrentPosition() {
        clearTimer();
        int currentProgress = playerView.getProgress();
        // The timer starts only if the callback reports that playback really began, so a failed
        // start leaves the progress still.
        if (playSessionCallback.startPlayFrom(currentProgress)) {
            startUpdateProgressTimer(playSessionCallback.getDurationMillis() - currentProgress);
        }
    }

    private void initViewOnStart(int startPositionMillis) {
        playerView.setMaxProgress(playSessionCallback.getDurationMillis());
        playerView.setProgress(startPositionMillis);
    }

    private void resetViewOnStop() {
        playerView.setInPlayStartedMode(false);
    }

    private boolean stopInternal() {
        if (!wasStopped) {
            // Marked stopped even when never started, so a later start does nothing and the method
            // returns false.
            wasStopped = true;
            if (wasStarted) {
                clearState();
                return true;
            }
        }

        return false;
    }

    private void clearState() {
        playSessionCallback.setOnCompleteListener(null);
        clearTimer();
        disconnectFromView();
    }

    private void connectToView() {
        playerView.setPlayControllerAction(this::onPlayControllerAction);
        playerView.setProgressViewInteractListener(this);
    }

    private void disconnectFromView() {
        playerView.setPlayControllerAction(null);
        playerView.setProgressViewInteractListener(null);
    }

    private void startUpdateProgressTimer(int millisInFuture) {
        updateProgressTimer = createUpdateProgressTimer(playerView, millisInFuture).start();
    }

    private CountDownTimer createUpdateProgressTimer(PlayerView playerView, long millisInFuture) {
        return new CountDownTimer(millisInFuture, playProgressUpdateIntervalMillis) {
            private long lastTickTime = 0;

            public void onTick(long millisUntilFinished) {
                // The first tick assumes one full interval; after that the real time since the
                // last tick is added, so with a 75 ms interval and a tick 80 ms late, progress
                // grows by 80.
                int delta = lastTickTime == 0L ? playProgressUpdateIntervalMillis : (int) (now() - lastTickTime);
                lastTickTime = now();
                playerView.setProgress(playerView.getProgress() + delta);
            }

            public void onFinish() {
                // Snaps the progress to the end, since the summed tick deltas may not land on the
                // exact maximum.
                playerView.setProgress(playerView.getMaxProgress());
            }

            private long now() {
                return SystemClock.elapsedRealtime();
            }
        };
    }

    private void clearTimer() {
        if (updateProgressTimer != null) {
            updateProgressTimer.cancel();
            updateProgressTimer = null;
        }
    }
}
