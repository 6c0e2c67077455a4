package ru.weldalix.chat.chatsdk.audioplayer.presentation.view;

import ru.weldalix.chat.chatsdk.audioplayer.presentation.ProgressViewInteractListener;

/**
 * A view showing play progress in milliseconds and a play/stop control.
 */
public interface PlayerView
{
    /**
     * Max and progress are both in milliseconds of the media.
     */
    void setMaxProgress(int maxProgress);

    int getMaxProgress();

    void setProgress(int progress);

    int getProgress();

    void setPreparing(boolean isPreparing);

    void setInPlayStartedMode(boolean isInPlay);

    boolean isInPlayStartedMode();

    /**
     * @param action run on a tap on the play control; {@code null} clears it
     */
    void setPlayControllerAction(Runnable action);

    /**
     * Receives the user's drag of the progress view from start to finish.
     */
    void setProgressViewInteractListener(ProgressViewInteractListener progressViewInteractListener);
}
