/*
 * Holds one questionnaire field. The key and title are fixed when the object is built, while the
 * type, value, required flag and hint are filled in afterwards through setters. Until they are
 * set, the type, value and hint are null and required is false.
 */
package ru.weldalix.chat.chatsdk.model.attributes;

import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeType;

/**
 * Поле анкеты в том виде, в котором оно показывается посетителю
 */
public class ChatAttribute {

    private final String key;
    private final String title;
    private ChatAttributeType type;
    /**
     * Kept as a plain Object, so a caller has to cast it to whatever class the field's type calls
     * for.
     */
    private Object valueObject;
    private boolean required;
    private String hint;

    public ChatAttribute(String key, String title) {
        this.key = key;
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public ChatAttributeType getType() {
        return type;
    }

    public void setType(ChatAttributeType type) {
        this.type = type;
    }

    public Object getValueObject() {
        return valueObject;
    }

    public void setValueObject(Object valueObject) {
        this.valueObject = valueObject;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }
}
