/*
 * Listens to playback events from the audio play list and turns playback and loading failures into
 * a one-shot Error event exposed as LiveData; start and completion events are ignored. Error
 * carries no data, so observers only learn that some failure happened.
 */
package ru.weldalix.chat.chatsdk.controller;

import androidx.lifecycle.LiveData;

import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItemManager;
import ru.weldalix.chat.chatsdk.util.SingleLiveEvent;

public class PlayRecordsController implements PlayListItemManager.Listener {

    private final SingleLiveEvent<Error> errorLiveData = new SingleLiveEvent<>();

    public LiveData<Error> getError() {
        return errorLiveData;
    }

    public static final class Error {
    }

    @Override
    public void onStartPlay(long messageId, int position) {

    }

    @Override
    public void onPlayCompleted(long messageId) {

    }

    @Override
    public void onPlayError(long messageId, Exception exception) {
        // setValue means these callbacks must be delivered on the main thread.
        errorLiveData.setValue(new Error());
    }

    @Override
    public void onLoadError(long messageId, Exception exception) {
        errorLiveData.setValue(new Error());
    }
}
