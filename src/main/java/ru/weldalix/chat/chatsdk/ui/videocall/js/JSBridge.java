/*
 * Receives JSON text that page script posts through the WebView's JavaScript interface and parses
 * it into a JSMessageItem. LOG messages are written to the Android log, and every other typed
 * message is handed to the JSListener on the main thread.
 */
package ru.weldalix.chat.chatsdk.ui.videocall.js;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import ru.weldalix.chat.chatsdk.chatapi.config.gson.GsonConfig;

public class JSBridge {

    private final JSListener listener;
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread rather than the
     * WebView's interface thread.
     */
    private final Handler handler;

    public JSBridge(JSListener listener) {
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @JavascriptInterface
    public void postMessage(String message) {
        JSMessageItem messageItem = GsonConfig.getGson().fromJson(message, JSMessageItem.class);

        if (messageItem == null || messageItem.getType() == null)
            return;

        // Log messages are written locally, everything else goes to the listener on the main thread
        if (messageItem.getType() != JSMessageItem.JSMessageType.LOG)
            handler.post(() -> listener.sendMessage(messageItem));
        else
            Log.i(getClass().getSimpleName(), messageItem.getLog());
    }
}
