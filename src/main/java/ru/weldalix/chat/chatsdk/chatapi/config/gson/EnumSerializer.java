/*
 * Writes an enum constant as a JSON object holding its extra instance fields as strings, then
 * "name" and "id" (the ordinal). For example, a constant OPEN at position 0 with a field
 * title="Open" gives {"title":"Open","name":"OPEN","id":0}. EnumDeserializer reads such an object
 * back through its "name" member.
 */
package ru.weldalix.chat.chatsdk.chatapi.config.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

public class EnumSerializer implements JsonSerializer<Enum> {
    @Override
    public JsonElement serialize(Enum anEnum, Type type, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        Field[] fields = anEnum.getClass().getDeclaredFields();
        // Assumes the enum constants are declared first, so that many fields are skipped.
        int constantCount = anEnum.getClass().getEnumConstants().length;
        // skips the enum constant fields and the last declared field
        for(int i = constantCount; i < fields.length  - 1; i++){
            try {
                Field f = fields[i];
                f.setAccessible(true);
                // Null fields are left out of the object rather than written as JSON null.
                if(f.get(anEnum) != null) {
                    jsonObject.addProperty(f.getName(), f.get(anEnum).toString());
                }
            } catch (IllegalAccessException e) {
            }
        }
        // These are added last, so they replace any field that happens to be named name or id.
        jsonObject.addProperty("name", anEnum.name());
        jsonObject.addProperty("id", anEnum.ordinal());
        return jsonObject;
    }
}
