/*
 * Base for tests that need the running app and a live HTTP backend. Before each test it takes the
 * AppCore instance and starts a BackendServer on the app's server_url; after the test it stops
 * that server. waitUntil polls a condition while draining the main looper. message builds a
 * message in the JSON form JsonParser reads.
 */
package com.prisalor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prisalor.app.AppCore;
import com.prisalor.layout.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** The app as the manifest starts it, with the backend stand-in serving. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected AppCore app;
    protected BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        app = AppCore.getInstance();
        // Binds to the host and port of server_url, so the app's own request code reaches this
        // server.
        backend = new BackendServer(app.getString(R.string.server_url));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the background work has delivered. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 tries of 20 ms each, about 5 seconds. Idling the main looper runs callbacks
        // that background work has posted to it.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition is still false when the tries run out.
        assertTrue(condition.getAsBoolean());
    }

    protected static JSONObject message(String id, String tabId) throws Exception {
        return new JSONObject().put("id", id).put("tabId", tabId).put("title", "Message " + id);
    }
}
