package ru.weldalix.chat.chatsdk.ui.conversation;

import android.widget.ImageView;

/**
 * Asks the host to open a screen for a tapped attachment image; the image view is where the
 * opening animation starts.
 */
public interface AdapterEventListener {
    /**
     * The url names the image to open in the new screen.
     */
    void openActivity(ImageView imageView, String url);
}
