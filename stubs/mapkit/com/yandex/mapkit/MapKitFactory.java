// Stand-in for Yandex MapKit's MapKitFactory (MapKit, a map renderer, is not served here): this
// build draws no maps, so the API key is only kept.
package com.yandex.mapkit;

import androidx.annotation.NonNull;

public final class MapKitFactory {
    private static String apiKey;

    private MapKitFactory() {
    }

    /**
     * Sets the key MapKit would use; it must be set before MapKit is initialised.
     */
    public static void setApiKey(@NonNull String key) {
        apiKey = key;
    }
}
