package ru.weldalix.chat.chatsdk.model.event;

/**
 * Кнопка сообщения: the text is shown, the value is sent back as the button key.
 */
public class ChatMessageButton {

    /**
     * No equals here, so buttons compare by instance.
     */
    private final String text;
    private final String value;

    public ChatMessageButton(String text, String value) {
        this.text = text;
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public String getValue() {
        return value;
    }
}
