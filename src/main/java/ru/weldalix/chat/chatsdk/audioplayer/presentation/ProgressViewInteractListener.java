package ru.weldalix.chat.chatsdk.audioplayer.presentation;

/**
 * User interaction with the progress view: a drag starts, moves and ends.
 */
public interface ProgressViewInteractListener {
    void onStartChangeProgress();

    /**
     * progress is in the view's units, milliseconds of play for PlayerView.
     */
    void onProgressChange(int progress);

    void onFinishChangeProgress();
}
