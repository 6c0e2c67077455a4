/*
 * Streams the content behind an Android content Uri as an OkHttp request body, with the same
 * progress, finish and error callbacks as the file-based upload. Type, length and name may be
 * passed in. Whatever is missing is looked up through the ContentResolver when first needed, and
 * type and length are then cached in their fields. writeTo calls contentLength before reading, so
 * the total used for progress comes from that same value.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.request;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;

import okio.BufferedSink;

public class ChatFileUploadUriRequest extends ChatUploadRequest {

    private UploadCallback listener;
    private MediaType contentType;
    /**
     * The length is boxed so that null can mean not yet known, which triggers the size query in
     * contentLength.
     */
    private Long contentLength;
    private String name;
    private Uri uri;

    private final ContentResolver contentResolver;

    private static final int DEFAULT_BUFFER_SIZE = 2048;

    public ChatFileUploadUriRequest(ContentResolver contentResolver,
                                    Uri uri,
                                    UploadCallback listener,
                                    MediaType contentType,
                                    String name,
                                    Long contentLength) {
        super();
        this.contentResolver = contentResolver;
        this.uri = uri;
        this.contentType = contentType;
        this.name = name;
        this.contentLength = contentLength;
        this.listener = listener;
    }

    public ChatFileUploadUriRequest(ContentResolver contentResolver,
                                    Uri uri,
                                    UploadCallback listener) {
        // Leaves type, name and length null so that each is resolved from the Uri on demand.
        this(contentResolver, uri, listener, null, null, null);
    }

    /**
     * @return MediaType of the file
     */
    @Override public MediaType contentType() {
        // A type found by the resolver is cached. When the resolver reports none,
        // application/octet-stream is returned without caching, so the lookup runs again on the
        // next call.
        if (contentType == null) {
            String mimeType = contentResolver.getType(uri);
            if (mimeType == null) {
                return MediaType.parse("application/octet-stream");
            }
            contentType = MediaType.parse(mimeType);
        }
        return contentType;
    }

    @Override
    public long contentLength() throws IOException {
        if (contentLength == null) {
            // Reads the SIZE column of the first row the provider returns and caches it.
            // Try-with-resources closes the cursor.
            try (Cursor returnCursor =
                    contentResolver.query(uri, null, null, null, null)) {
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                returnCursor.moveToFirst();
                contentLength = returnCursor.getLong(sizeIndex);
            }
        }
        return contentLength;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long total = contentLength();
        long uploaded = 0;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        // A new stream is opened on each call, so the body can be written again from the start.
        InputStream in = contentResolver.openInputStream(uri);
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                uploaded += read;
                sink.write(buffer, 0, read);
                if (this.listener != null) {
                    // Uses the same rule as the file upload; for example, 1024 of 4096 bytes gives
                    // 25.
                    int progress = (int) ((uploaded / (float) total) * 100);
                    this.listener.onProgressUpdate(progress);
                }
            }
            if (this.listener != null) {
                this.listener.onFinish();
            }

        } catch (IOException e) {
            // The exception is logged and reported to the listener, then rethrown so the call
            // still fails.
            e.printStackTrace();
            if (this.listener != null) {
                this.listener.onError();
            }
            throw e;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getName() {
        if (name != null) {
            return name;
        }

        // When no name was passed to the constructor, the display name is queried on every call
        // and not cached.
        try (Cursor returnCursor =
                     contentResolver.query(uri, null, null, null, null)) {
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            return returnCursor.getString(nameIndex);
        }
    }
}
