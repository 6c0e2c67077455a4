/*
 * A location result: onSuccess gives a Location, onFailure carries no reason.
 */
package ru.weldalix.chat.chatsdk.controller;

import android.location.Location;

public interface LocationProviderCallback {
    void onSuccess(Location location);

    void onFailure();
}
