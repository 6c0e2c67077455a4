/*
 * Builds JavaScript call strings that invoke onMessage on a named page-side object, for sending
 * answers, candidates, microphone and camera states and refresh requests into the page. The first
 * argument is the enum constant's name lowercased, so MICROPHONE becomes 'microphone'. Answer and
 * refresh payloads are inserted as JSON values, and the rest as escaped single-quoted strings.
 */
package ru.weldalix.chat.chatsdk.ui.videocall.js;

import com.google.gson.JsonElement;

import java.util.Locale;

import ru.weldalix.chat.chatsdk.chatapi.config.gson.GsonConfig;
import ru.weldalix.chat.chatsdk.ui.videocall.JSMessage;

public class JSMessageImpl implements JSMessage {

    /**
     * Prefixed to every call, so a handlerName of h yields h.onMessage(...).
     */
    private final String handlerName;

    public JSMessageImpl(String handlerName) {
        this.handlerName = handlerName;
    }

    @Override
    public String getAnswerMessage(String sdp) {
        // The SDP argument must be JSON text, because it passes through toJsonValue rather than
        // string escaping.
        return createMessage(JSMessageItem.JSMessageType.ANSWER.toString().toLowerCase(Locale.ROOT), sdp);
    }

    @Override
    public String getCandidateMessage(String candidate) {
        return createStringMessage(JSMessageItem.JSMessageType.CANDIDATE.toString().toLowerCase(Locale.ROOT), candidate);
    }

    @Override
    public String getMicrophoneMessage(String state) {
        return createStringMessage(JSMessageItem.JSMessageType.MICROPHONE.toString().toLowerCase(Locale.ROOT), state);
    }

    @Override
    public String getCameraMessage(String state) {
        return createStringMessage(JSMessageItem.JSMessageType.CAMERA.toString().toLowerCase(Locale.ROOT), state);
    }

    @Override
    public String getRefreshMessage() {
        // Refresh has no payload, so null becomes the literal null, giving h.onMessage('refresh',
        // null).
        return createMessage(JSMessageItem.JSMessageType.REFRESH.toString().toLowerCase(Locale.ROOT), null);
    }

    // The payload is inserted as a JSON value
    private String createMessage(String key, String payload) {
        // For example, key answer with payload {"sdp":"x"} gives h.onMessage('answer',
        // {"sdp":"x"}).
        return handlerName + String.format(".onMessage('%1$s', %2$s)", key, toJsonValue(payload));
    }

    // The payload is inserted as a quoted JS string
    private String createStringMessage(String key, String payload) {
        return handlerName + String.format(".onMessage('%1$s', '%2$s')", key, escapeJsString(payload));
    }

    /**
     * Parsing and re-serialising means only text that Gson accepts as JSON reaches the script, and
     * it arrives in Gson's own formatting.
     */
    private static String toJsonValue(String json) {
        if (json == null)
            return "null";
        JsonElement element = GsonConfig.getGson().fromJson(json, JsonElement.class);
        return GsonConfig.getGson().toJson(element);
    }

    /**
     * Makes value safe inside a single-quoted JS literal, so it's becomes it\'s. A null value
     * returns null, which String.format prints as the word null inside the quotes.
     */
    private static String escapeJsString(String value) {
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // Angle brackets are written as unicode escapes so a payload containing </script>
                // cannot end an enclosing HTML script block.
                case '<': sb.append("\\u003C"); break;
                case '>': sb.append("\\u003E"); break;
                // U+2028 and U+2029 end a line inside a string literal in older JavaScript
                // engines, so they are escaped.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default:
                    if (c < 0x20)
                        sb.append(String.format("\\u%04X", (int) c));
                    else
                        sb.append(c);
            }
        }
        return sb.toString();
    }
}
