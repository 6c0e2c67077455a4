/*
 * A JobIntentService that registers itself with the ChatClient singleton when created, so other
 * code can give it a ChatController. Callers start it through enqueueWork, but the service does
 * nothing with the intents.
 */
package ru.weldalix.chat.chatsdk.service;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import ru.weldalix.chat.chatsdk.ChatClient;
import ru.weldalix.chat.chatsdk.controller.ChatController;

public final class ChatService extends JobIntentService {
  /**
   * Every enqueue of this service class uses the same job id.
   */
  public static final int JOB_ID = 1000;

  private ChatController chatController;
  private ChatControllerAvailListener chatControllerAvailListener;

  @Override
  public void onCreate() {
    super.onCreate();
    // Each time the service is created, ChatClient is handed this new instance.
    ChatClient.get().setChatService(this);
  }

  @Nullable
  public ChatController getChatController() {
    return chatController;
  }

  /**
   * The listener is called on the same thread, once per call, including when the controller is
   * null.
   */
  public void setChatController(ChatController chatController) {
    this.chatController = chatController;
    if (chatControllerAvailListener != null) {
      chatControllerAvailListener.onChatControllerAvailable(chatController);
    }
  }

  public static void enqueueWork(Context context, Intent intent) {
    JobIntentService.enqueueWork(context, ChatService.class, JOB_ID, intent);
  }

  /**
   * A controller set earlier is not replayed to the listener; only later setChatController calls
   * reach it.
   */
  public void setChatControllerAvailListener(ChatControllerAvailListener chatControllerAvailListener) {
    this.chatControllerAvailListener = chatControllerAvailListener;
  }

  @Override
  protected void onHandleWork(@NonNull Intent intent) {
    // Do nothing. Exists for support inheritance mechanics.
  }

  public interface ChatControllerAvailListener {
    void onChatControllerAvailable(ChatController chatController);
  }
}
