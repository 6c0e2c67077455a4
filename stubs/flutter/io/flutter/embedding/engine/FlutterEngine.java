// Stand-in for Flutter's FlutterEngine (Flutter's engine is not served here): runs no Dart code;
// it only holds the DartExecutor whose messenger carries the method channels.
package io.flutter.embedding.engine;

import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    /**
     * The context is ignored; Flutter's constructor starts the native engine.
     */
    public FlutterEngine(@NonNull Context context) {
    }

    @NonNull
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
