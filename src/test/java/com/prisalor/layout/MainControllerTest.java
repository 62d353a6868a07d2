/*
 * Drives MainController's subscription list against BackendServer. It checks the first-run
 * request, the topics loaded with the server's choices checked, a toggle by click, and a save that
 * changes the server's stored set. Its last part shows that a request still pending when the
 * activity is destroyed enables the save button again once it fails.
 */
package com.prisalor.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.prisalor.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;

public class MainControllerTest extends AppTestCase {

    @Test
    public void subscriptionsShowToggleAndSave() throws Exception {
        // The registration_id becomes the device token that later subscription posts send as
        // devToken.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "device-1"));

        // no topics yet: the first load asks with firstRun=1 and leaves the list without an adapter
        ListView list = start().findViewById(android.R.id.list);
        // The first request carries firstRun=1; with no topics on the server, the list gets no
        // adapter.
        waitUntil(() -> backend.subscriptionPosts.size() == 1);
        assertEquals("1", backend.subscriptionPosts.get(0).get("firstRun"));
        assertNull(list.getAdapter());

        backend.putTopic("1", "News");
        backend.putTopic("2", "Offers");
        backend.putTopic("3", "Events");
        // Topic 2 is chosen on the server side, so row 1 ("Offers") must load checked.
        // LinkedHashMap keeps put order, so rows 0, 1 and 2 map to ids 1, 2 and 3.
        backend.getChosenTopics("device-1").add("2");
        MainController activity = start();
        final ListView topics = activity.findViewById(android.R.id.list);
        waitUntil(() -> topics.getAdapter() != null);
        // The second start is not a first run, so the key is absent.
        assertFalse(backend.subscriptionPosts.get(1).containsKey("firstRun"));
        assertEquals("device-1", backend.subscriptionPosts.get(1).get("devToken"));
        assertEquals(3, topics.getAdapter().getCount());
        assertFalse(row(topics, 0).isChecked());
        assertTrue(row(topics, 1).isChecked());
        assertEquals("Offers", row(topics, 1).getText().toString());

        // Clicking row 0 flips "News" through the list's click listener.
        topics.performItemClick(null, 0, 0);
        assertTrue(row(topics, 0).isChecked());

        activity.findViewById(R.id.save_button).performClick();
        waitUntil(activity::isFinishing);
        // The third post holds the ids chosen at save: 1 from the click and 2 from the server.
        assertEquals("[1,2]", backend.subscriptionPosts.get(2).get("subscriptions"));
        assertEquals(new HashSet<String>(Arrays.asList("1", "2")), backend.getChosenTopics("device-1"));
        assertEquals(app.getString(R.string.successfully_saved), ShadowToast.getTextOfLatestToast());

        // the request fails after the screen is gone
        backend.stop();
        View save;
        // A plain socket on the same port accepts the connection but never answers, so the request
        // stays pending.
        try (ServerSocket server = new ServerSocket(URI.create(app.getString(R.string.server_url)).getPort(), 1, InetAddress.getLoopbackAddress())) {
            ActivityController<MainController> gone = Robolectric.buildActivity(MainController.class).setup();
            save = gone.get().findViewById(R.id.save_button);
            // Waits for the request the new activity sends during setup.
            Socket request = server.accept();
            gone.pause().stop().destroy();
            // Closing the socket without a reply makes the pending request fail after the activity
            // is destroyed.
            request.close();
        }
        waitUntil(save::isEnabled);
    }

    private static MainController start() {
        return Robolectric.buildActivity(MainController.class).setup().get();
    }

    /**
     * Builds a fresh row from the adapter, so the row shows the item's current state without a
     * layout pass.
     */
    private static CheckedTextView row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        return (CheckedTextView) adapter.getView(position, null, list);
    }
}
