/*
 * Lists the kinds of value an attribute can hold, each paired with a Russian display title.
 */
package ru.weldalix.chat.chatsdk.chatapi.model.attribute

enum class ChatAttributeType(val title: String) {
    STRING("Строка"),
    EMAIL("Email"),
    PHONE("Телефон"),
    NUMBER("Число"),
    RATING("Рейтинг"),
    /**
     * SELECT takes one value from a list, while COLLECTION takes several.
     */
    SELECT("Выбор значения из списка"),
    COLLECTION("Выбор нескольких значений из списка"),
    STRING_SELECT("Выбор строки из списка"),
    STRING_COLLECTION("Выбор нескольких строк из списка"),
    PLACEHOLDER("Текст плейсхолдера");

}
