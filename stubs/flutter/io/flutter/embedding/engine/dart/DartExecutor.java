// Stand-in for Flutter's DartExecutor (Flutter's engine is not served here): there is no Dart
// isolate; the executor is the binary messenger itself, keeping each channel's method handler and
// delivering calls to it through invokeMethod, as a Dart caller's invokeMethod would.
package io.flutter.embedding.engine.dart;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    @NonNull
    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(@NonNull String channel,
                                     @Nullable MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Runs the channel's handler on the calling thread (Flutter runs it on the main thread, so call
     * this from there). A channel without a handler answers notImplemented, as Flutter does.
     */
    @Override
    public void invokeMethod(@NonNull String channel, @NonNull MethodCall call,
                             @NonNull MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // A handler's exception reaches the caller here, while Flutter catches it and answers
            // with an error.
            handler.onMethodCall(call, result);
        }
    }
}
