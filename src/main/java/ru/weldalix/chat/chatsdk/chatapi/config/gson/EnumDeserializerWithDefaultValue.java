/*
 * Reads an enum from a plain JSON string such as "OPEN". When no constant has that name, it
 * returns the default value given at construction, so an unknown name does not fail parsing.
 */
package ru.weldalix.chat.chatsdk.chatapi.config.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class EnumDeserializerWithDefaultValue implements JsonDeserializer<Enum> {
    private Enum defaultValue;

    public EnumDeserializerWithDefaultValue(Enum defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public  Enum deserialize(JsonElement json, Type typeOfT,
                                      JsonDeserializationContext context) throws JsonParseException {
        // getAsString sits outside the try, so a JSON object or array here throws instead of
        // yielding the default.
        String name = json.getAsString();
        if (name == null) {
            return this.defaultValue;
        }

        try {
            return Enum.valueOf((Class<Enum>) typeOfT, name);
        } catch (Exception e) {
            return this.defaultValue;
        }
    }
}
