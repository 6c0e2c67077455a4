/*
 * Message carrying a list of buttons under type MESSAGE_BUTTONS. The list is fixed at construction
 * and returned as stored, and the enabled flag is the only state that changes afterwards.
 */
package ru.weldalix.chat.chatsdk.model.event;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;

/**
 * Сообщение с кнопками выбора. The buttons start enabled; the controller disables them on all but
 * the last message of an open dialog.
 */
public class ChatMessageWithButtons extends ChatMessage {

    private final List<ChatMessageButton> buttonList;
    /**
     * This flag is part of equals, so disabling the buttons makes the row differ from its earlier
     * copy and be redrawn.
     */
    private boolean buttonsEnabled = true;

    public ChatMessageWithButtons(Date eventTimestamp, ChatDialogEventDirection direction, String text, boolean isHtml, List<ChatMessageButton> buttonList) {
        super(EventType.MESSAGE_BUTTONS, eventTimestamp, direction, text, isHtml);
        this.buttonList = buttonList;
    }

    public List<ChatMessageButton> getButtonList() {
        return buttonList;
    }

    public boolean isButtonsEnabled() {
        return buttonsEnabled;
    }

    public void setButtonsEnabled(boolean buttonsEnabled) {
        this.buttonsEnabled = buttonsEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        ChatMessageWithButtons that = (ChatMessageWithButtons) o;
        // The lists are compared with List.equals, which compares buttons by identity because
        // ChatMessageButton does not override equals, so lists built from separate button objects
        // do not match.
        return buttonsEnabled == that.buttonsEnabled && Objects.equals(buttonList, that.buttonList);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
