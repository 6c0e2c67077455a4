/*
 * Finds a device location for a LocationProviderCallback by trying three sources in order: the
 * fused provider's cached fix, then the platform GPS cached fix, then live GPS and network
 * updates. A cached fix is used only if its accuracy is under 50 m, while a live update ends the
 * search only if it is under 30 m. Coarser live updates are kept, and a 10 second timer on the
 * handler reports the last one. If none arrived by then, the timer calls onFailure instead.
 */
package ru.weldalix.chat.chatsdk.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.TimeUnit;

import ru.weldalix.chat.chatsdk.controller.LocationProviderCallback;

public class LocationProviderService {

    /**
     * Built with no Looper argument, so it binds to the constructing thread's looper, and the
     * timeout runnable runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Overwritten by every live request, so it only ever refers to the newest listener.
     */
    private LocationListener locationListener;
    private final int ADMISSIBLE_ACCURACY_IN_METERS = 50; // Допустимая погрешность в 50 метров

    /**
     * Returns true only when both the GPS and network providers are enabled; an exception from
     * either check counts that provider as disabled.
     */
    public boolean isLocationEnabled(Context ctx) {
        final LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsIsEnabled = false;
        boolean networkIsEnabled = false;
        try {
            gpsIsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            networkIsEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return gpsIsEnabled && networkIsEnabled;
    }

    public void getLocation(Context ctx, LocationProviderCallback locationCallback) {
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(ctx);

        fusedLocationProviderClient.getLastLocation()
                .addOnSuccessListener(locationGoogle -> {
                    // A cached fix at 35 m is returned at once; a fix at 80 m, or a missing one,
                    // falls through to the platform LocationManager path, just as a failed task
                    // does.
                    if (locationIsSuitable(locationGoogle)) {
                        locationCallback.onSuccess(locationGoogle);
                    } else {
                        getLocationFromLocationManager(ctx, locationCallback);
                    }
                })
                .addOnFailureListener(e -> getLocationFromLocationManager(ctx, locationCallback));
    }

    /**
     * No permission check is made here, so the caller must already hold location permission.
     */
    @SuppressLint("MissingPermission")
    private void getLocationFromLocationManager(Context ctx, LocationProviderCallback locationCallback) {
        final LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider's cached fix is consulted at this step; the network provider is
        // used only for live updates.
        Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (locationIsSuitable(locationGPS)) {
            locationCallback.onSuccess(locationGPS);
        } else {
            final Location[] locationWithBadAccuracy = {null}; // use an array of Location, because variable have to be final, but we need to change the link of them
            // The holder exists so that the timeout, created before the listener, can still
            // unregister it.
            final LocationListener[] listener = {null};

            // After 10 seconds, stop updates and report the latest coarse fix if one arrived,
            // otherwise onFailure. Each request removes its own listener, so a second call before
            // the timeout leaves no listener registered.
            final Runnable timeout = () -> {
                if (listener[0] != null) {
                    locationManager.removeUpdates(listener[0]);
                }
                if (locationWithBadAccuracy[0] != null) {
                    locationCallback.onSuccess(locationWithBadAccuracy[0]);
                } else {
                    locationCallback.onFailure();
                }
            };
            // The timer is posted before updates are requested, so the callback still ends with
            // onFailure after 10000 ms if no update ever arrives.
            handler.postDelayed(timeout, TimeUnit.SECONDS.toMillis(10));

            locationListener = listener[0] = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location == null) return;
                    // This limit is stricter than the 50 m cache limit: a 20 m update finishes the
                    // request, while a 40 m update is only stored.
                    if (location.getAccuracy() < 30) {
                        // The same listener is registered with both providers, so this single
                        // removal stops both.
                        locationManager.removeUpdates(this);
                        // Only this request's timeout is cancelled; other pending requests keep
                        // theirs.
                        handler.removeCallbacks(timeout);
                        locationCallback.onSuccess(location);
                    } else {
                        // Each coarse update replaces the previous one, so the timeout reports the
                        // latest fix, not the best: 45 m followed by 60 m reports the 60 m fix.
                        locationWithBadAccuracy[0] = location;
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}

                @Override
                public void onProviderEnabled(String provider) {}

                @Override
                public void onProviderDisabled(String provider) {}
            };
            // With a minimum time and distance of 0, every update from either provider reaches the
            // one shared listener.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }
    }

    private boolean locationIsSuitable(Location location) {
        // A null location fails, and the comparison is strict, so an accuracy of exactly 50 m is
        // rejected.
        return location != null && location.getAccuracy() < ADMISSIBLE_ACCURACY_IN_METERS;
    }

    public void pause() {

    }
}
