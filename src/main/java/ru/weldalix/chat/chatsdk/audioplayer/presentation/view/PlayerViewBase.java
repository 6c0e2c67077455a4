/*
 * Adapts a clickable view and a SeekBar to the PlayerView contract. Progress and max are read and
 * written directly on the SeekBar, a Runnable becomes the click listener, and user drags on the
 * bar are forwarded to the current ProgressViewInteractListener. The play-started flag is only
 * stored, and preparing is ignored. Subclasses override these methods and onProgressChangeByUser
 * to change what is shown.
 */
package ru.weldalix.chat.chatsdk.audioplayer.presentation.view;

import android.view.View;
import android.widget.SeekBar;

import ru.weldalix.chat.chatsdk.audioplayer.presentation.ProgressViewInteractListener;

public class PlayerViewBase
        implements PlayerView
{
    private final View playControllerView;
    private final SeekBar progressView;
    private ProgressViewInteractListener progressViewInteractListener;
    /**
     * This is only a stored flag here, and nothing visual changes with it unless a subclass
     * overrides setInPlayStartedMode.
     */
    private boolean playStartedMode = false;


    public PlayerViewBase(View playControllerView,
                          SeekBar progressView)
    {
        this.playControllerView = playControllerView;
        this.progressView = progressView;

        // The listener field is read on each event rather than captured here, so
        // setProgressViewInteractListener can replace or clear it at any time after construction.
        progressView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                if (null != progressViewInteractListener)
                {
                    progressViewInteractListener.onStartChangeProgress();
                }
            }


            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress,
                                          boolean fromUser)
            {
                // Calls to setProgress from code also arrive here with fromUser false. Skipping
                // them keeps playback updates from reaching the listener as if they were seeks.
                if (fromUser)
                {
                    if (null != progressViewInteractListener)
                    {
                        progressViewInteractListener.onProgressChange(progress);
                    }
                    // This runs after the listener, and runs whether or not a listener is set, so
                    // subclasses update their own display even when nothing is listening.
                    onProgressChangeByUser(progress);
                }
            }


            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                if (null != progressViewInteractListener)
                {
                    progressViewInteractListener.onFinishChangeProgress();
                }
            }
        });
    }


    @Override
    public void setMaxProgress(int maxProgress)
    {
        progressView.setMax(maxProgress);
    }


    @Override
    public int getMaxProgress()
    {
        return progressView.getMax();
    }


    @Override
    public void setProgress(int progress)
    {
        progressView.setProgress(progress);
    }


    @Override
    public int getProgress()
    {
        return progressView.getProgress();
    }


    @Override
    public void setPreparing(boolean isPreparing)
    {
        // do nothing by default
    }


    @Override
    public void setInPlayStartedMode(boolean isInPlay)
    {
        this.playStartedMode = isInPlay;
    }


    @Override
    public boolean isInPlayStartedMode()
    {
        return playStartedMode;
    }


    @Override
    public void setPlayControllerAction(Runnable action)
    {
        // A null action removes the click handler instead of installing a lambda that would call
        // run on null.
        if (null == action)
        {
            playControllerView.setOnClickListener(null);
        }
        else
        {
            playControllerView.setOnClickListener(v -> action.run());
        }
    }


    @Override
    public void setProgressViewInteractListener(ProgressViewInteractListener progressViewInteractListener)
    {
        this.progressViewInteractListener = progressViewInteractListener;
    }


    protected void onProgressChangeByUser(int progress)
    {
        // do nothing by default
    }
}
