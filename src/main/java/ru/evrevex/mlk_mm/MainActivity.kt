/*
 * Bridges the Flutter UI to a native support-chat screen. When Flutter configures its engine, the
 * activity sets the map SDK key, registers the generated plugins and listens on a method channel.
 * A Dart call with the expected method name builds chat authorization data and a service config
 * from the call's string arguments and app resources. It then launches the chat SDK's activity and
 * answers Dart with a success string.
 */
package ru.evrevex.mlk_mm

import com.yandex.mapkit.MapKitFactory
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import ru.weldalix.chat.chatsdk.activity.ChatActivity
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData

class MainActivity: FlutterFragmentActivity() {
    private val CHANNEL_SUPPORT_CHAT = "ru.evrevex.mlk_mm/support_chat"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        MapKitFactory.setApiKey("YOUR_MAPKIT_API_KEY")

        GeneratedPluginRegistrant.registerWith(flutterEngine)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_SUPPORT_CHAT)
            .setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->

                if (call.method == "OpenWeldalix") {
                    // The unchecked cast assumes Dart sends a map of strings; a key the map lacks
                    // yields null, which is handed on as is to AuthData and each put.
                    val arguments = call.arguments as Map<String, String>
                    // готовим параметры авторизации
                    val authData = AuthData(arguments["MLK_LOGIN"])

                    // дополнительные атрибуты клиента
                    authData.put("MLK_LOGIN", arguments["MLK_LOGIN"])
                    authData.put("MLK_CONTRACT", arguments["MLK_CONTRACT"])
                    authData.put("MLK_FIO", arguments["MLK_FIO"])
                    authData.put("MLK_PHONE", arguments["MLK_PHONE"])
                    authData.put("MLK_EMAIL", arguments["MLK_EMAIL"])

                    // готовим конфиг сервиса чатов
                    val config = Config(getString(R.string.nchat_api_host),
                        getString(R.string.nchat_ws_host),
                        resources.getInteger(R.integer.nchat_showcase_id).toLong())

                    // открываем чат
                    ChatActivity.start(this, authData, config,
                        "mlk-miranda-media", arguments["PUSH_ID"])
                    // Success is reported as soon as the start call returns, not once the chat
                    // screen is actually visible.
                    result.success("ActivityStarted")
                } else {
                    // Any method other than OpenWeldalix is reported back to Dart as not
                    // implemented.
                    result.notImplemented()
                }
            }
    }
}
