/*
 * Keeps one visitor web socket at a time and hands incoming chat events to the message listener.
 * Each connect builds a URI from the host, the visitor id and the timestamp of the last event
 * received, so a reconnect can resume from there. Socket callbacks post their work to a Handler,
 * so listeners run on the thread that created the controller. After an unexpected close or error,
 * the listener is told ERROR at once and CONNECTING after 2 seconds, and connect runs again after
 * 4 seconds. closeSocket, or replacement by a later connect, suppresses this.
 */
package ru.weldalix.chat.chatsdk.controller;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Хранит веб-сокет, обрабатывает его события,
 * уведомляет подписчиков о получении сообщения от чат-бэкенда
 */
public class WebSocketController {
    private static final String TAG = "WebSocketController";
    /**
     * Delay in milliseconds before reconnecting; it falls after the 2000 ms CONNECTING notice.
     */
    private static final long RECONNECT_TIMEOUT = 4000;

    public enum WebSocketState {
        NONE,
        CONNECTED,
        CONNECTING,
        ERROR
    }

    /**
     * Bound to the Looper of the constructing thread; WebSocketClient callbacks run on the
     * client's own thread, so state changes and listener calls are posted here.
     */
    private Handler handler = new Handler();
    private WebSocketState state = WebSocketState.NONE;

    public WebSocketClient wsClient;
    private String wsHost;

    /**
     * Starts at construction time in milliseconds and is updated from each message's "timestamp".
     */
    private long lastEventTimestamp = new Date().getTime();
    private WebSocketConnectionListener webSocketConnectionListener;
    public WebSocketMessageListener messageListener;

    private long userId;
    private boolean shuttingDown = false;

    public WebSocketController(String wsHost, WebSocketMessageListener listener) {
        this.wsHost = wsHost;
        messageListener = listener;
    }

    public interface WebSocketConnectionListener {
        void onWebSocketStateChanged(WebSocketState state);
    }

    public interface WebSocketMessageListener {
        void onNewEvent(String jsonEvent);
    }

    public void connect(long uid, WebSocketConnectionListener listener) {
        // Reported only after the socket's connect is started, at the end of this method.
        state = WebSocketState.CONNECTING;
        shuttingDown = false;

        userId = uid;
        webSocketConnectionListener = listener;

        // For example, uid 7 and timestamp 1000 give "<host>?type=visitor&id=7&timestamp=1000".
        URI uri = URI.create(wsHost + "?type=visitor&id=" + uid + "&timestamp=" + lastEventTimestamp);
        // A socket still open from an earlier connect (the prechat's) is replaced, not kept beside the new one.
        // It is closed only once the new one is in place, so its onClose sees that it was replaced.
        WebSocketClient replaced = wsClient;
        wsClient = new ChatWSClient(uri);
        if (replaced != null) {
            replaced.close();
        }
        // For wss the socket comes from the default SSL context's factory, unconnected; the client
        // connects it itself.
        if (uri.getScheme().equals("wss")) {
            try {
                SSLContext context = SSLContext.getDefault();
                SSLSocketFactory sf = context.getSocketFactory();
                wsClient.setSocket(sf.createSocket());
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "Failed to establish WSS connection: " + e.getMessage(), e);
                if (listener != null) {
                    // The failure is routed through the new client's onClose, which schedules a
                    // reconnect because this client is the current one.
                    wsClient.onClose(-1, e.getMessage(), false);
                }
                return;
            } catch (IOException e) {
                Log.e(TAG, "Failed to establish WSS connection: " + e.getMessage(), e);
                if (listener != null) {
                    wsClient.onClose(-1, e.getMessage(), false);
                }
                return;
            }
        }

        // The client's connect starts its own connection thread and returns at once, so CONNECTED
        // arrives later through onOpen.
        wsClient.connect();
        listener.onWebSocketStateChanged(state);
    }

    public void closeSocket() {
        shuttingDown = true;
        // A reconnect still pending from a dropped socket is cancelled with the rest.
        handler.removeCallbacksAndMessages(null);
        if (wsClient != null) {
            wsClient.close();
            state = WebSocketState.NONE;
        }
    }

    public WebSocketState getState() {
        return state;
    }

    private class ChatWSClient extends WebSocketClient {
        /**
         * Set by the first onError so that the error and the close that may follow together
         * schedule one reconnect.
         */
        private boolean errored = false;

        public ChatWSClient(URI serverUri) {
            super(serverUri);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Log.d(TAG, "onOpen");
            handler.post(() -> {
                state = WebSocketState.CONNECTED;
                webSocketConnectionListener.onWebSocketStateChanged(state);
            });
        }

        @Override
        public void onMessage(String message) {
            Log.d(TAG, "onMessage" + " [" + "message length=" + message.length() + "]");
            JSONObject json;
            try {
                // Text that is not JSON is dropped: the timestamp stays unchanged and the listener
                // is not called.
                json = new JSONObject(message);
            } catch (JSONException e) {
                return;
            }
            // A missing timestamp keeps the last one, which is sent on reconnect.
            lastEventTimestamp = json.optLong("timestamp", lastEventTimestamp);

            // The listener receives the original string and parses it itself.
            handler.post(() -> messageListener.onNewEvent(message));
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.d(TAG, "onClose [" + "code=" + code + ", reason="
                    + reason + ", remote=" + remote);

            // closeSocket sets this flag, so a deliberate close does not trigger a reconnect; nor
            // does the close of a client that a later connect replaced.
            if (shuttingDown || this != wsClient) {
                return;
            }

            if (errored) {
                return;
            }

            // ERROR now, CONNECTING after 2 s and a new connect after 4 s, all on the handler
            // thread.
            handler.post(() -> {
                state = WebSocketState.ERROR;
                webSocketConnectionListener.onWebSocketStateChanged(state);
            });
            handler.postDelayed(() -> {
                state = WebSocketState.CONNECTING;
                webSocketConnectionListener.onWebSocketStateChanged(state);
            }, 2000);
            handler.postDelayed(() -> {
                // Reuses the last uid and connection listener; the URI carries the newest event
                // timestamp.
                WebSocketController.this.connect(userId, webSocketConnectionListener);
            }, RECONNECT_TIMEOUT);
        }

        @Override
        public void onError(Exception ex) {
            Log.e(TAG, "onError", ex);

            if (errored) return;

            // Errors from a replaced client, or during a deliberate close, do not schedule a
            // retry.
            if (shuttingDown || this != wsClient) {
                return;
            }

            errored = true;

            handler.post(() -> {
                state = WebSocketState.ERROR;
                webSocketConnectionListener.onWebSocketStateChanged(state);
            });
            handler.postDelayed(() -> {
                state = WebSocketState.CONNECTING;
                webSocketConnectionListener.onWebSocketStateChanged(state);
            }, 2000);
            handler.postDelayed(() -> {
                WebSocketController.this.connect(userId, webSocketConnectionListener);
            }, RECONNECT_TIMEOUT);
        }
    }
}
