// Stand-in for the plugin registrant Flutter's build generates (Flutter's engine is not served
// here): this app build has no Flutter plugins, so there is nothing to register.
package io.flutter.plugins;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    /**
     * Registers nothing, unlike the generated registrant.
     */
    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    }
}
