package ru.weldalix.chat.chatsdk.chatapi.config.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.Date;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventType;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatAccount;

/**
 * The one Gson used for the chat API and socket payloads. Wire formats:
 * - a Date is a number of milliseconds since the epoch, as the events cursor
 *   (lastEventTimestamp) and the socket timestamp are;
 * - enums are plain names; an unknown event type or direction reads as UNKNOWN or NONE;
 * - except the account role, which carries display fields: it is an object with its "name"
 *   (EnumSerializer writes the fields of a Java enum only, so it is used for no Kotlin enum).
 */
public class GsonConfig {

    /**
     * The serializer and deserializer are registered separately for Date and for the role; Gson
     * uses each one in its own direction. Example: new Date(1500) is written as 1500, and 1500 is
     * read back as the same Date.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) ->
                    new JsonPrimitive(date.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) ->
                    new Date(json.getAsLong()))
            .registerTypeAdapter(ChatDialogEventType.class,
                    new EnumDeserializerWithDefaultValue(ChatDialogEventType.UNKNOWN))
            .registerTypeAdapter(ChatDialogEventDirection.class,
                    new EnumDeserializerWithDefaultValue(ChatDialogEventDirection.NONE))
            .registerTypeAdapter(ChatAccount.AccountRole.class, new EnumSerializer())
            .registerTypeAdapter(ChatAccount.AccountRole.class, new EnumDeserializer())
            .create();

    /**
     * One shared instance for every caller; a Gson instance can be used from several threads.
     */
    public static Gson getGson() {
        return gson;
    }
}
