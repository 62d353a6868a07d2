/*
 * Sends C2DM receive broadcasts through the app's push receiver and checks notification 1 while
 * the shadow location manager reports a chosen position. Text without ";;;" notifies as is. Text
 * with ";;;" and fields makes the app fetch details from BackendServer and sync. After that the
 * message is shown, stored, dropped, or held until a location fix inside its area. The push helper
 * waits for that sync's broadcast before reading the notification.
 */
package com.prisalor.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.prisalor.AppTestCase;
import com.prisalor.layout.MainController;
import com.prisalor.messages.MessageDatabase;
import com.prisalor.messages.MessageEntity;
import com.prisalor.messages.MessageHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class PushReceiverTest extends AppTestCase {

    /**
     * Corners 0.1 from (50, 30) in each coordinate, so (50, 30) and (50.05, 30) lie inside and (0,
     * 0) lies outside.
     */
    private static final String SQUARE = "49.9,29.9;49.9,30.1;50.1,30.1;50.1,29.9";

    private NotificationManager notifications;
    private ShadowLocationManager locations;

    @Test
    public void pushesNotifyByTextDetailsCircleAndPolygon() throws Exception {
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        backend.putMessage(message("10", "messages"));
        // Message 11 is centred near the device at (50, 30), while message 14 is centred far away
        // at (10, 10).
        backend.putMessage(message("11", "other").put("latitude", "50.0").put("longitude", "30.15").put("radius", "10"));
        backend.putMessage(message("14", "other").put("latitude", "10.0").put("longitude", "10.0").put("radius", "1"));
        // An active-till value of 4102444800 seconds lies in the future, while 1000 seconds after
        // the epoch has passed.
        backend.putMessage(message("12", "messages").put("paths", SQUARE).put("activeTill", 4102444800L));
        backend.putMessage(message("13", "messages").put("paths", SQUARE).put("activeTill", 1000));
        moveTo(50.0, 30.0);

        assertEquals("Hello", push("Hello"));
        // Tapping the notification opens MainController.
        Intent opened = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(MainController.class.getName(), opened.getComponent().getClassName());
        assertEquals("Details", push("Details;;;id=10"));
        // The server has no message 99, yet the pushed text is still shown.
        assertEquals("Unknown", push("Unknown;;;id=99"));

        assertEquals("Near", push("Near;;;la;id=11"));
        // Outside the circle, no notification is shown and the message is not stored.
        assertNull(push("Far;;;la;id=14"));
        assertTrue(MessageDatabase.getInstance().getMessagesIds().contains("11"));
        assertFalse(MessageDatabase.getInstance().getMessagesIds().contains("14"));

        // Inside the square and still active, the message notifies at once.
        assertEquals("Zone", push("Zone;;;gf=1;id=12"));

        // outside an expired area: searching starts, and the fix inside neither notifies nor searches on
        moveTo(0, 0);
        // The area has expired, so no notification is shown even though location updates are
        // requested.
        assertNull(push("Old;;;gf=1;id=13"));
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        locations.simulateLocation(moveTo(50.0, 30.0));
        // Delivers the simulated fix to the listeners.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
        // The fix inside the expired area stops the location search without notifying.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        // outside the area: stored for later and searching starts; a fix inside notifies it
        moveTo(0, 0);
        // Outside the square, the message is stored with its geofencing flag set and a location
        // search starts.
        assertNull(push("Zone;;;gf=1;id=12"));
        assertTrue(stored("12").isGeoFencingEnabled());
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        locations.simulateLocation(moveTo(50.05, 30.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Zone", text(shadowOf(notifications).getNotification(1)));
        // Notifying from the fix clears the stored flag.
        assertFalse(stored("12").isGeoFencingEnabled());
    }

    private Location moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        return location;
    }

    private static MessageEntity stored(String id) {
        for (MessageEntity message : MessageDatabase.getInstance().getMessages(false)) {
            if (message.getId().equals(id)) {
                return message;
            }
        }
        return null;
    }

    private static String text(Notification notification) {
        // Gives null when the push produced no notification.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Pushes the message through the receiver and waits for the message sync that a push with details starts. */
    private String push(String message) throws Exception {
        // Clears earlier notifications, so a previous push's notification 1 can't be read as this
        // push's.
        notifications.cancelAll();
        // Counted before the broadcast, so the wait below detects only the sync this push starts.
        final int syncs = syncBroadcasts();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
        shadowOf(Looper.getMainLooper()).idle();
        // Only pushes with details start a sync; waiting after a plain push would time out.
        if (message.contains(";;;")) {
            waitUntil(() -> syncBroadcasts() > syncs);
        }
        return text(shadowOf(notifications).getNotification(1));
    }

    private int syncBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            count += MessageHandler.MESSAGE_ACTION_UPDATE_MESSAGE_LIST.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }
}
