/*
 * Represents one classifier value as a key plus a display title. Instances compare by both fields
 * and are Serializable with a fixed serialVersionUID.
 */
package ru.weldalix.chat.chatsdk.chatapi.model.attribute;

import java.io.Serializable;

/**
 * Значение классификатора
 */
public class ChatAttributeClassifier implements Serializable {
    /**
     * A fixed id keeps serialized instances readable across builds while the fields stay
     * compatible. Changing it makes older serialized data fail with InvalidClassException.
     */
    private static final long serialVersionUID = 5981432347623966923L;

    private String key;
    private String title;

    /**
     * Создание экземпляра
     *
     * @param key ключ
     * @param title отображаемый текст
     */
    public ChatAttributeClassifier(String key, String title) {
        this.key = key;
        this.title = title;
    }

    /**
     * Получение ключа
     *
     * @return ключ
     */
    public String getKey() {
        return key;
    }

    /**
     * Получение текста
     *
     * @return отображаемый текст
     */
    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ChatAttributeClassifier that = (ChatAttributeClassifier) o;
        // Equal only when both key and title match, with null matching only null. The same key
        // with different titles is not equal.
        return (key != null ? key.equals(that.key) : that.key == null) && (title != null ? title.equals(that.title) : that.title == null);
    }

    @Override
    public int hashCode() {
        // Mirrors equals: a null field contributes 0, so equal objects get equal hashes. For
        // example, both fields null gives 0.
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints the title and then the key in brackets. For example, key "a" with title "B" gives
        // "B [a]", and null fields print as null.
        return title + " [" + key + "]";
    }
}
