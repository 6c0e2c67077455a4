package ru.weldalix.chat.chatsdk.ui.conversation.holder;

import android.view.View;

/**
 * Holder for a message whose text opens a tooltip; it keeps the id of the tooltip shown for it,
 * zero meaning none.
 */
public class MessageWithTooltipHolder extends MessageHolder {
    /**
     * Zero means none; holders are recycled, so an old id stays until set again.
     */
    private int tooltipId;

    public MessageWithTooltipHolder(final View itemView) {
        super(itemView);
    }

    public int getTooltipId() {
        return tooltipId;
    }

    public void setTooltipId(int tooltipId) {
        this.tooltipId = tooltipId;
    }
}
