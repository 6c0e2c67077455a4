// Stand-in for Flutter's BinaryMessenger (Flutter's engine is not served here): instead of encoded
// messages it carries method calls, from a channel's caller (the Dart side) to its handler.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface BinaryMessenger {
    /**
     * Sets, or with null removes, the handler of the named channel.
     */
    void setMethodCallHandler(@NonNull String channel, @Nullable MethodChannel.MethodCallHandler handler);

    /**
     * Delivers a call on the named channel as the Dart side would; the answer goes to result.
     */
    void invokeMethod(@NonNull String channel, @NonNull MethodCall call, @NonNull MethodChannel.Result result);
}
