/*
 * Turns a JSON object such as {"name":"OPEN","id":0} back into the target enum's constant by its
 * "name" member, matching the form EnumSerializer writes. The "id" member and any others are
 * ignored, and a name with no matching constant makes Enum.valueOf throw.
 */
package ru.weldalix.chat.chatsdk.chatapi.config.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public class EnumDeserializer  implements JsonDeserializer<Enum> {
    @Override
    public  Enum deserialize(JsonElement json, Type typeOfT,
                                      JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        String name = ((JsonPrimitive) jsonObject.get("name")).getAsString();
        return Enum.valueOf((Class<Enum>) typeOfT, name);

    }
}
