package ru.weldalix.chat.chatsdk.chatapi.dto.response;

/**
 * One error of a ChatVisitorWebResponse; field names the form field it belongs to and may be null.
 */
public class ChatVisitorWebError {
    /**
     * Set by Gson from the JSON; there are no setters.
     */
    private String field;
    private String message;

    public String getField() {
        return field;
    }

    public String getMessage() {
        return message;
    }
}
