/*
 * Keeps the last max, progress, preparing and play-started values, plus the click action and
 * progress listener, so a player's state survives while the on-screen PlayerView is swapped or
 * absent. Each setter records its value and forwards it to the bound view if one exists. bind
 * pushes the whole stored state into a new view, and unbind strips that view's callbacks. Getters
 * answer from the stored fields, not from the view.
 */
package ru.weldalix.chat.chatsdk.audioplayer.presentation.view;

import ru.weldalix.chat.chatsdk.audioplayer.presentation.ProgressViewInteractListener;

public class PlayerViewProxy
        implements PlayerView
{
    /**
     * At most one view is bound at a time; while this is null, the setters only record state.
     */
    private PlayerView boundPlayerView;

    private Runnable playControllerAction;
    private ProgressViewInteractListener progressViewInteractListener;
    private boolean playInStartedMode;

    private Runnable fallbackPlayControllerAction;
    private ProgressViewInteractListener fallbackProgressViewInteractListener;

    private int maxProgress;
    private int progress;
    private boolean preparingPlaying;

    @Override
    public void setMaxProgress(int maxProgress)
    {
        this.maxProgress = maxProgress;
        if (null != boundPlayerView)
        {
            boundPlayerView.setMaxProgress(maxProgress);
        }
    }


    @Override
    public int getMaxProgress()
    {
        return maxProgress;
    }


    @Override
    public void setProgress(int progress)
    {
        this.progress = progress;
        if (null != boundPlayerView)
        {
            boundPlayerView.setProgress(progress);
        }
    }


    @Override
    public int getProgress()
    {
        return progress;
    }


    @Override
    public void setPreparing(boolean isPreparing)
    {
        this.preparingPlaying = isPreparing;
        if (null != boundPlayerView)
        {
            boundPlayerView.setPreparing(isPreparing);
        }
    }


    @Override
    public void setInPlayStartedMode(boolean isInPlay)
    {
        this.playInStartedMode = isInPlay;
        if (null != boundPlayerView)
        {
            boundPlayerView.setInPlayStartedMode(isInPlay);
        }
    }


    @Override
    public boolean isInPlayStartedMode()
    {
        return playInStartedMode;
    }


    @Override
    public void setPlayControllerAction(Runnable action)
    {
        this.playControllerAction = action;
        if (null != boundPlayerView)
        {
            setPlayControllerActionInternal(boundPlayerView, action);
        }
    }


    @Override
    public void setProgressViewInteractListener(ProgressViewInteractListener progressViewInteractListener)
    {
        this.progressViewInteractListener = progressViewInteractListener;
        if (null != boundPlayerView)
        {
            setProgressInteractListenerInternal(boundPlayerView, progressViewInteractListener);
        }
    }


    /**
     * The fallback action is chosen only when an action is pushed to a view. Setting it after bind
     * leaves the bound view with its old action until the next setPlayControllerAction or bind.
     */
    public void setFallbackPlayControllerAction(Runnable fallbackPlayControllerAction)
    {
        this.fallbackPlayControllerAction = fallbackPlayControllerAction;
    }


    public Runnable getFallbackPlayControllerAction()
    {
        return fallbackPlayControllerAction;
    }


    /**
     * Unlike the action fallback, this is read by the wrapping listener on each progress event, so
     * a change takes effect on a view that is already bound.
     */
    public void setFallbackProgressViewInteractListener(
            ProgressViewInteractListener fallbackProgressViewInteractListener)
    {
        this.fallbackProgressViewInteractListener = fallbackProgressViewInteractListener;
    }


    public void bind(PlayerView playerView)
    {
        // Binding the same view again does nothing. A different view first detaches the current
        // one, so two views never share the callbacks.
        if (boundPlayerView == playerView)
        {
            return;
        }

        unbindPlayerView();

        setPlayControllerActionInternal(playerView, playControllerAction);
        setProgressInteractListenerInternal(playerView, progressViewInteractListener);

        // Replays everything recorded while unbound; for example, after setProgress(5000) with no
        // view, the new view starts at 5000 in the same play mode.
        playerView.setMaxProgress(maxProgress);
        playerView.setProgress(progress);
        playerView.setPreparing(preparingPlaying);
        playerView.setInPlayStartedMode(playInStartedMode);

        this.boundPlayerView = playerView;
    }


    /**
     * Clears the detached view's click and progress callbacks so its events no longer reach this
     * proxy. Returns that view, or null if none was bound.
     */
    public PlayerView unbindPlayerView()
    {
        PlayerView playerView = boundPlayerView;
        if (null != playerView)
        {
            playerView.setPlayControllerAction(null);
            playerView.setProgressViewInteractListener(null);
            boundPlayerView = null;
        }
        return playerView;
    }


    public boolean hasBoundPlayerView()
    {
        return null != boundPlayerView;
    }


    public PlayerView getBoundPlayerView()
    {
        return boundPlayerView;
    }


    private void setPlayControllerActionInternal(PlayerView playerView, Runnable action)
    {
        // With a null action and a fallback set, the view gets the fallback; with both null, the
        // view receives null.
        playerView.setPlayControllerAction(null != action ? action : fallbackPlayControllerAction);
    }


    private void setProgressInteractListenerInternal(PlayerView playerView,
                                                     ProgressViewInteractListener listener)
    {
        // A wrapper is installed even for a null listener, so drag progress is still mirrored into
        // this proxy and the fallback listener can answer.
        playerView.setProgressViewInteractListener(new ProgressViewInteractListener()
        {
            @Override
            public void onStartChangeProgress()
            {
                ProgressViewInteractListener listener = getTargetListener();
                if (null != listener)
                {
                    listener.onStartChangeProgress();
                }
            }


            @Override
            public void onProgressChange(int progress)
            {
                // Stored before forwarding, so getProgress returns the dragged position even when
                // no listener exists.
                PlayerViewProxy.this.progress = progress;

                ProgressViewInteractListener listener = getTargetListener();
                if (null != listener)
                {
                    listener.onProgressChange(progress);
                }
            }


            @Override
            public void onFinishChangeProgress()
            {
                ProgressViewInteractListener listener = getTargetListener();
                if (null != listener)
                {
                    listener.onFinishChangeProgress();
                }
            }


            private ProgressViewInteractListener getTargetListener()
            {
                return null != listener ? listener : fallbackProgressViewInteractListener;
            }
        });
    }
}
