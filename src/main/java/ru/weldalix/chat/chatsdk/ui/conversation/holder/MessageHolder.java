package ru.weldalix.chat.chatsdk.ui.conversation.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.ui.BaseHolder;

/**
 * Base holder shared by all message rows; subclasses look up extra views in the same item view.
 */
public class MessageHolder extends BaseHolder {
    public final ImageView avatarImageView;
    public final TextView messageText;
    public final TextView messageTimestamp;
    public final ImageView statusImageView;
    public final TextView operatorNameView;

    public MessageHolder(final View itemView) {
        super(itemView);
        // Each lookup needs the matching id in every layout used with this holder, or the field
        // gets null.
        avatarImageView = findViewById(R.id.avatar);
        messageText = findViewById(R.id.message_text);
        messageTimestamp = findViewById(R.id.message_timestamp);
        statusImageView = findViewById(R.id.message_status);
        operatorNameView = findViewById(R.id.operator_name);
    }
}
