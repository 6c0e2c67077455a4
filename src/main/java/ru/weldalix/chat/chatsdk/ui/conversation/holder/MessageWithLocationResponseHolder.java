/*
 * Collects the views of a location-reply message: a map image with its wrapper and progress
 * indicator, a fetching section with its own progress bar, a buttons area, and OK and edit
 * buttons. These lookups run after MessageHolder's, and any id missing from the inflated layout
 * leaves its field null.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import ru.weldalix.chat.chatsdk.R;

public class MessageWithLocationResponseHolder extends MessageHolder {

    public final ImageView mapImageView;
    public final ContentLoadingProgressBar mapImageProgressBar;
    public final ViewGroup mapWrapper;
    public final ViewGroup buttonsWrapper;
    /**
     * Hides MessageHolder.messageText with a field found by the same id, so both fields hold the
     * same view.
     */
    public final TextView messageText;
    public final ViewGroup fetchingWrapper;
    public final ContentLoadingProgressBar fetchingProgress;
    public final Button okButton;
    public final Button editButton;

    public MessageWithLocationResponseHolder(final View itemView) {
        super(itemView);
        mapImageView = findViewById(R.id.message_map_image);
        mapImageProgressBar = findViewById(R.id.message_map_image_progress);
        mapWrapper = findViewById(R.id.map_image_wrapper);
        buttonsWrapper = findViewById(R.id.buttons_wrapper);
        messageText = findViewById(R.id.message_text);
        fetchingWrapper = findViewById(R.id.location_fetching_wrapper);
        fetchingProgress = findViewById(R.id.location_fetching_progress);
        okButton = findViewById(R.id.ok_button);
        editButton = findViewById(R.id.edit_button);
    }
}
