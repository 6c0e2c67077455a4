/*
 * Hosts a WebView that runs a video call page and exchanges messages with it. init runs from every
 * constructor, inflating the layout and preparing the chrome client, the bridge and the message
 * builder. startVideoCall enables JavaScript, installs the chrome client, registers the bridge
 * under deviceHandler and loads the URL. Outgoing commands are script strings from JSMessageImpl
 * run through evaluateJavascript. Incoming page messages travel from JSBridge to the listener
 * stored by startVideoCall, so that call must come first. The last camera state is only stored and
 * returned for callers.
 */
package ru.weldalix.chat.chatsdk.ui.videocall;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.RequiresApi;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.ui.videocall.js.JSBridge;
import ru.weldalix.chat.chatsdk.ui.videocall.js.JSMessageImpl;

public class VideoCallView extends LinearLayout {

    private JSMessage jsMessage;
    private VideoCallListener listener;

    private Activity hostActivity;
    private WebView webView;
    private JSBridge jsBridge;
    /**
     * Stored and returned only; nothing in this view applies it to the page. It starts as "on".
     */
    private String cameraLastState = CameraState.On;

    private WebChromeClient webChromeClient;

    /**
     * The same name registers the JavaScript interface and is passed to JSMessageImpl for building
     * outgoing scripts.
     */
    private final String JS_HANDLER_NAME = "deviceHandler";

    public VideoCallView(Context context) {
        super(context);
        init();
    }

    public VideoCallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoCallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public VideoCallView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.nchat_video_call, this, true);
        webView = view.findViewById(R.id.nchat_video_call_webview);
        initWebChromeClient();
        initJSBridge();
        jsMessage = new JSMessageImpl(JS_HANDLER_NAME);
        // The view must be created with an Activity context, or this cast throws; the activity is
        // used to grant permissions on the UI thread.
        hostActivity = (Activity) getContext();
    }

    private void initWebChromeClient() {
        webChromeClient = new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Grants every resource the page asks for, such as camera or microphone, without
                // prompting, and does so on the UI thread.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    hostActivity.runOnUiThread(() -> {request.grant(request.getResources());});
                }
            }
        };
    }

    private void initJSBridge() {
        // Each incoming item goes to the listener field as it is at message time, i.e. the one
        // from the latest startVideoCall.
        jsBridge = new JSBridge(item -> {
            listener.processMessage(item);
        });
    }

    /**
     *
     * @param videoCallListener слушатель событий звонка
     * @param url  URL адрес для соединения
     */
    public void startVideoCall(VideoCallListener videoCallListener, String url) {

        // Настройки webview для video call
        listener = videoCallListener;
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webView.setWebChromeClient(webChromeClient);
        // The bridge is registered before loadUrl so the page can reach it as soon as it loads.
        webView.addJavascriptInterface(jsBridge, JS_HANDLER_NAME);

        // Грузим страницу
        webView.loadUrl(url);
        // Фокус на элемент
        webView.setFocusable(true);
    }

    /**
     * Остановка отображения видео и обнуление кэша
     */
    public void stopVideoCall() {
        // Clears navigation and cache, then swaps in a blank page; the JavaScript interface and
        // listener stay registered for a later call.
        webView.clearHistory();
        webView.clearCache(true); // Очистить кэш, включая файлы на диске
        webView.loadUrl("about:blank"); // Загрузить пустую страницу

    }

    /**
     * Отправка ответа на грузку потока видео устройствам
     * @param message  Ответное сообщение
     */
    public void sendAnswerMessage(String message) {
        webView.evaluateJavascript(jsMessage.getAnswerMessage(message), null);
    }

    /**
     *
     * @param message  Информация о возможном соединении
     */
    public void sendCandidateMessage(String message) {
        webView.evaluateJavascript(jsMessage.getCandidateMessage(message), null);
    }

    public void refreshCamera(){
        webView.evaluateJavascript(jsMessage.getRefreshMessage(), null);
    }

    /**
     * Переключение состояния камеры
     * @param cameraState
     */
    public void toggleCamera(@CameraState String cameraState) {
        webView.evaluateJavascript(jsMessage.getCameraMessage(cameraState), null);
    }

    /**
     * Переключение состояния микрофона
     * @param micState
     */
    public void toggleMicrophone(@CameraState String micState) {
        webView.evaluateJavascript(jsMessage.getMicrophoneMessage(micState), null);
    }

    public String getCameraLastState() {
         return cameraLastState;
    }

    public void saveLastCameraState(String state) {
        cameraLastState = state;
    }

    /**
     * Source-retained StringDef lets lint limit arguments to "on" and "off"; toggleMicrophone
     * reuses it for the microphone state.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({CameraState.On, CameraState.Off})
    public @interface CameraState {

        String On = "on";
        String Off= "off";
    }
}
