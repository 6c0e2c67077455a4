package ru.weldalix.chat.chatsdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.weldalix.chat.chatsdk.ChatHarness.pumpUntil;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

import ru.weldalix.chat.chatsdk.ChatHarness;
import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.Screen;
import ru.weldalix.chat.chatsdk.activity.ChatActivity;

/** Sharing the location through the conversation screen against the chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final ChatHarness harness = new ChatHarness();

    /**
     * Each test gets its own harness from the field initializer, so this pairs one close with
     * every instance.
     */
    @After
    public void tearDown() {
        harness.close();
    }

    /** The device: location services on or off, the permission given, and a GPS position. */
    private static ShadowLocationManager device(Activity activity, boolean on) {
        // The returned shadow lets tests set fixes, simulate updates and count the listeners the
        // app registered.
        ShadowLocationManager locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // The global switch and both providers all follow on, so with false no provider is
        // available and with true both GPS and network are.
        locationManager.setLocationEnabled(on);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        // Permissions are granted whether services are on or off, so the off case tests only the
        // disabled services and not a missing permission.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return locationManager;
    }

    private static Location position(double latitude, double longitude) {
        // A GPS fix with an accuracy of 10 and the current clock as its time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static void openMenuItem(ChatActivity activity, int item) {
        // The menu item is clicked only once it is shown, because it appears only after the attach
        // button opens the menu.
        activity.findViewById(R.id.attach).performClick();
        pumpUntil("menu", () -> activity.findViewById(item).isShown());
        activity.findViewById(item).performClick();
    }

    /** The first line of the server console holding the text, waited for while the screen runs. */
    private String serverLine(String text) {
        // pumpUntil has already seen a matching line, so the second scan's get finds at least that
        // line and cannot throw.
        pumpUntil("server: " + text, () -> harness.server.log().stream().anyMatch(line -> line.contains(text)));
        return harness.server.log().stream().filter(line -> line.contains(text)).findFirst().get();
    }

    /** The button with this text inside the view. */
    private static Button button(View view, String text) {
        // Depth-first search in child order, where contentEquals compares the button text exactly.
        // Null comes back when no button matches, so a caller's performClick then fails.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = button(((ViewGroup) view).getChildAt(i), text);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    @Test
    public void aLocationFromTheMenuReachesTheServerWithItsCoordinates() {
        ChatActivity activity = harness.openConversation("visitor-10");
        // The fix is stored as the last known GPS location before the request, so this test
        // simulates no update.
        device(activity, true).setLastKnownLocation(LocationManager.GPS_PROVIDER, position(55.7558, 37.6173));

        openMenuItem(activity, R.id.nchat_item_chat_menu_location);
        String sent = serverLine("[location");
        // The sent line doubles as the assertion message, so it is shown when the check fails.
        assertTrue(sent, sent.contains("55.7558") && sent.contains("37.6173"));
        String prefix = activity.getString(R.string.nchat_open_google_map);
        // The reply on screen is the open-map string followed directly by latitude, a comma and
        // longitude, here prefix plus 55.7558,37.6173.
        pumpUntil("location response", () -> Screen.text(activity).contains(prefix + "55.7558,37.6173"));
    }

    @Test
    public void theShareButtonOfAnOperatorsRequestSendsTheLocation() {
        ChatActivity activity = harness.openConversation("visitor-10");
        ShadowLocationManager locationManager = device(activity, true);
        harness.server.command("location Where are you?");
        String share = activity.getString(R.string.nchat_share_location);
        pumpUntil("share button", () -> Screen.text(activity).contains(share));

        // The button is looked up only inside the message list.
        button(activity.findViewById(R.id.list), share).performClick();
        // A registered listener means the app asked for updates, and only then does
        // simulateLocation have a listener to deliver to.
        pumpUntil("position asked", () -> !locationManager.getLocationUpdateListeners().isEmpty());
        locationManager.simulateLocation(position(59.9386, 30.3141));
        String sent = serverLine("[location");
        assertTrue(sent, sent.contains("59.9386") && sent.contains("30.3141"));
    }

    @Test
    public void twoRequestsWithoutAFixBothStopAskingAtTheirTimeout() {
        ChatActivity activity = harness.openConversation("visitor-10");
        ShadowLocationManager locationManager = device(activity, true);

        openMenuItem(activity, R.id.nchat_item_chat_menu_location);
        pumpUntil("position asked", () -> !locationManager.getLocationUpdateListeners().isEmpty());
        openMenuItem(activity, R.id.nchat_item_chat_menu_location);
        // A second request adds a second listener rather than replacing the first, so two are
        // expected.
        pumpUntil("position asked twice", () -> locationManager.getLocationUpdateListeners().size() == 2);
        // Advances the main looper clock by 10 seconds with no fix given. Both listeners must be
        // removed by then, so each request's timeout falls within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withLocationServicesOffTheDialogOffersTheSettings() {
        ChatActivity activity = harness.openConversation("visitor-10");
        // Services and providers are off while permissions stay granted.
        device(activity, false);

        openMenuItem(activity, R.id.nchat_item_chat_menu_location);
        // The newest dialog is the one opened by the request, and it must also be showing.
        pumpUntil("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Включите определение местоположения в настройках",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Настройки", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The positive button should start the system location settings, and
        // peekNextStartedActivity checks that intent without taking it off the queue.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pumpUntil("settings", () -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(next.getAction());
        });
        // With services off, no location line may reach the server.
        assertTrue(harness.server.log().stream().noneMatch(line -> line.contains("[location")));
    }
}
