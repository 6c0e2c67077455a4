// Stand-in for Flutter's FlutterFragmentActivity (Flutter's engine is not served here): the host
// activity of a Flutter app. It runs no Dart code and shows no Flutter view; it only creates the
// engine and lets the app configure it, so the app's method channels can be reached through
// getFlutterEngine().getDartExecutor().invokeMethod(...), as the Dart side would call them.
package io.flutter.embedding.android;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends FragmentActivity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        // Nothing is registered here, unlike Flutter's default, which registers the generated
        // plugins.
        configureFlutterEngine(flutterEngine);
    }

    /**
     * Called once from onCreate with the new engine; apps register their plugins and channels here.
     */
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    }

    /**
     * The engine made in onCreate; null before it.
     */
    @Nullable
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
