/*
 * Extends the SeekBar-backed player view with two extra views. A ViewFlipper both receives play
 * clicks and switches between start and stop buttons, and a text view shows elapsed time against
 * the total, refreshed on every max, progress or user-drag change.
 */
package ru.weldalix.chat.chatsdk.audioplayer.presentation.view;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Locale;

import ru.weldalix.chat.chatsdk.ui.UiUtils;

public final class PlayerViewDefault
        extends PlayerViewBase
{
    /**
     * These are child positions inside the flipper: the start button must be child 0 and the stop
     * button child 1.
     */
    private static final int VIEW_INDEX_START_PLAY = 0;

    private static final int VIEW_INDEX_STOP_PLAY = 1;

    private final ViewFlipper controlButtonsContainer;

    private final TextView playTimeView;


    public PlayerViewDefault(ViewFlipper controlButtonsContainer,
                             SeekBar progressView,
                             TextView playTimeView)
    {
        super(controlButtonsContainer, progressView);

        this.controlButtonsContainer = controlButtonsContainer;
        this.playTimeView = playTimeView;
    }


    @Override
    public void setMaxProgress(int maxProgress)
    {
        super.setMaxProgress(maxProgress);
        // Shows 0 as the elapsed time whatever the bar's current progress is; for example, after
        // setMaxProgress(90000) the label reads 0 against 90000 until the next setProgress.
        displayPlayTime(0);
    }


    @Override
    public void setProgress(int progress)
    {
        super.setProgress(progress);
        displayPlayTime(progress);
    }


    @Override
    public void setInPlayStartedMode(boolean isInPlay)
    {
        super.setInPlayStartedMode(isInPlay);
        controlButtonsContainer.setDisplayedChild(isInPlay ? VIEW_INDEX_STOP_PLAY : VIEW_INDEX_START_PLAY);
    }


    @Override
    protected void onProgressChangeByUser(int progress)
    {
        displayPlayTime(progress);
    }


    private void displayPlayTime(int progress)
    {
        // The time label is made visible on its first update, so it can start hidden in the
        // layout.
        if (View.VISIBLE != playTimeView.getVisibility())
        {
            playTimeView.setVisibility(View.VISIBLE);
        }

        playTimeView.setText(String.format(
                Locale.US,
                "%s / %s",
                UiUtils.getElapsedTime(progress),
                UiUtils.getElapsedTime(getMaxProgress())));
    }
}
