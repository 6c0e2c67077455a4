/*
 * Extends the questionnaire field with the list of values a visitor may choose from. The list
 * stays null until setAttributeAvailableValues is called, and the getter returns the stored list
 * itself, not a copy.
 */
package ru.weldalix.chat.chatsdk.model.attributes;

import java.util.List;

import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeClassifier;

/**
 * Поле анкеты с выбором из списка значений
 */
public class ChatCollectionAttribute extends ChatAttribute {

    private List<ChatAttributeClassifier> attributeAvailableValues;

    public ChatCollectionAttribute(String key, String title) {
        super(key, title);
    }

    public List<ChatAttributeClassifier> getAttributeAvailableValues() {
        return attributeAvailableValues;
    }

    public void setAttributeAvailableValues(List<ChatAttributeClassifier> attributeAvailableValues) {
        this.attributeAvailableValues = attributeAvailableValues;
    }
}
