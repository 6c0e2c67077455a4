/*
 * Adds a details text and a toggle label to a message holder; setExpand switches the label's text
 * and the details' visibility together.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.holder;

import android.view.View;
import android.widget.TextView;

import ru.weldalix.chat.chatsdk.R;

public class MessageWithDetailsHolder extends MessageHolder {

    public final TextView expand;
    public final TextView messageDetailsText;

    public MessageWithDetailsHolder(final View itemView) {
        super(itemView);
        expand = findViewById(R.id.expand);
        messageDetailsText = findViewById(R.id.message_details);
    }

    /**
     * The flag names the toggle's next action. True hides the details and labels the toggle with
     * the expand string; false shows the details and labels it with the hide string.
     */
    public void setExpand(boolean expand) {
        if (expand) {
            messageDetailsText.setVisibility(View.GONE);
            this.expand.setText(R.string.nchat_expand);
        } else {
            messageDetailsText.setVisibility(View.VISIBLE);
            this.expand.setText(R.string.nchat_hide);
        }
    }
}
