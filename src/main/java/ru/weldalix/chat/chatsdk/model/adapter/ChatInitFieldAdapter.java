/*
 * Turns the fields offered to a client at chat start into model ChatAttribute objects. Each
 * ChatInitField pairs an optional showcase field, which supplies the title and the required flag,
 * with an attribute wrapper. The wrapper supplies the key, type, available values and current
 * value. The value is reshaped by attribute type: selections keep the chosen key, collections keep
 * a list of keys, and other types keep the raw value.
 */
package ru.weldalix.chat.chatsdk.model.adapter;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.weldalix.chat.chatsdk.chatapi.model.ChatInitField;
import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeType;
import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeWrapper;
import ru.weldalix.chat.chatsdk.chatapi.model.showcase.ChatShowcaseField;
import ru.weldalix.chat.chatsdk.model.attributes.ChatAttribute;
import ru.weldalix.chat.chatsdk.model.attributes.ChatCollectionAttribute;

public class ChatInitFieldAdapter {

    /**
     * Преобразует доступные клиенту аттрибуты в список {@link ChatAttribute}
     *
     * @param initFields Доступные информационные поля аттрибутов.
     * @return Список аттрибутов.
     */
    public List<ChatAttribute> adapt(List<ChatInitField> initFields) {
        return Stream.of(initFields)
                .map(this::adapt).collect(Collectors.toList());
    }

    private ChatAttribute adapt(ChatInitField initField) {
        ChatShowcaseField showcaseField = initField.getField();
        ChatAttributeWrapper wrapper = initField.getAttribute();

        // This is the API attribute; the model class of the same name is written fully qualified
        // below to tell the two apart.
        ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttribute attribute = wrapper.getAttribute();
        String key = attribute.getKey();

        // The showcase title wins; a missing or empty one falls back to the attribute's own title.
        String title = showcaseField == null ? null : showcaseField.getTitle();
        if (title == null || title.isEmpty()) {
            title = attribute.getTitle();
        }

        Object valueObject;

        ChatAttributeType type = attribute.getType();

        ru.weldalix.chat.chatsdk.model.attributes.ChatAttribute resultAttribute;
        ChatCollectionAttribute collectionAttribute;
        switch (type) {
            case RATING:
            case SELECT:
            case STRING_SELECT:
                collectionAttribute = new ChatCollectionAttribute(key, title);
                collectionAttribute.setAttributeAvailableValues(wrapper.getAttributeAvailableValues());
                valueObject = wrapper.getValueObject();
                // A selection value arrives as a map, and only its "key" entry is kept, as a
                // string; for example {key=3} becomes "3". A value that is not a map leaves the
                // attribute without a value.
                if (valueObject instanceof Map) {
                    // TODO Type Casting teardown
                    //noinspection unchecked
                    collectionAttribute.setValueObject(
                            ((Map) valueObject).get("key").toString()
                    );
                }
                resultAttribute = collectionAttribute;
                break;
            case COLLECTION:
            case STRING_COLLECTION:
                collectionAttribute = new ChatCollectionAttribute(key, title);
                collectionAttribute.setAttributeAvailableValues(wrapper.getAttributeAvailableValues());
                valueObject = wrapper.getValueObject();
                if (valueObject instanceof List) {
                    // TODO Type Casting teardown
                    //noinspection unchecked
                    List<Object> objectList = (List<Object>) valueObject;
                    List<String> keys = new ArrayList<>();
                    // Elements that are not maps are skipped, so [{key=a}, {key=b}, x] yields
                    // ["a", "b"].
                    Stream.of(objectList)
                            .filter(o -> o instanceof Map)
                            .forEach(o -> keys.add(((Map) o).get("key").toString()));
                    collectionAttribute.setValueObject(keys);
                }
                resultAttribute = collectionAttribute;
                break;
            default:
                resultAttribute = new ru.weldalix.chat.chatsdk.model.attributes.ChatAttribute(key, title);
                resultAttribute.setValueObject(wrapper.getValueObject());
                break;
        }
        // Without a showcase field, the attribute is never required.
        resultAttribute.setRequired(showcaseField != null && showcaseField.isRequired());
        resultAttribute.setType(type);
        return resultAttribute;
    }
}
