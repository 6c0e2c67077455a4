/*
 * Request body that also reports a name, which the file and Uri uploads supply.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.request;

import okhttp3.RequestBody;

public abstract class ChatUploadRequest extends RequestBody {
    public abstract String getName();
}
