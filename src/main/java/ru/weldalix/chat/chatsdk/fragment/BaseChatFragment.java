package ru.weldalix.chat.chatsdk.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;

import ru.weldalix.chat.chatsdk.controller.ChatController;

/**
 * Delivers the chat controller to subclasses once per start and once per resume, whichever of the
 * controller or the lifecycle event arrives first.
 */
public abstract class BaseChatFragment extends Fragment {
    protected ChatController chatController;
    private boolean isStarted = false;
    private boolean calledOnChatControllerConnected = false;
    private boolean resumedWithChatController = false;

    /**
     * A controller set before onStart is held until onStart; one set after start is delivered at
     * once and also triggers the resume callback.
     */
    public void setChatController(ChatController chatController) {
        this.chatController = chatController;
        // calledOnChatControllerConnected is never reset, so onChatControllerConnected runs at most
        // once per fragment instance, even across stop and restart.
        if (isStarted && !calledOnChatControllerConnected) {
            onChatControllerConnected();
            calledOnChatControllerConnected = true;
            tryResumeWithChatController();
        }
    }

    public abstract void onChatControllerConnected();

    /*
        find by id
     */

    public <T extends View> T findViewById(int id) {
        // Throws NullPointerException when called before onCreateView or after the view is
        // destroyed, since getView() is then null.
        return getView().findViewById(id);
    }

    /*
        fragment lifecycle callbacks
     */

    @Override
    public void onStart() {
        super.onStart();

        isStarted = true;

        // Only the connect callback runs here; the resume callback follows from onResume.
        if (chatController != null && !calledOnChatControllerConnected) {
            onChatControllerConnected();
            calledOnChatControllerConnected = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        tryResumeWithChatController();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so the next resume calls onResumeWithChatController again.
        resumedWithChatController = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // A controller set while stopped is delivered at the next start.
        isStarted = false;
    }

    /**
     * Guards against a double call when both setChatController and onResume run during the same
     * resumed period.
     */
    private void tryResumeWithChatController() {
        if (!resumedWithChatController && chatController != null) {
            onResumeWithChatController(chatController);
            resumedWithChatController = true;
        }
    }

    public abstract void onResumeWithChatController(ChatController chatController);
}
