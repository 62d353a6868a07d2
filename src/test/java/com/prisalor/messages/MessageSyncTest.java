/*
 * Runs MessageHandler.syncMessages against BackendServer twice. The first run has messages on the
 * server and checks what the callback receives, what gets stored and the list-update broadcast.
 * The second runs after the server has stopped and checks that the failure reaches onError and not
 * onResult.
 */
package com.prisalor.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.prisalor.AppTestCase;
import com.prisalor.api.error.ErrorEntity;
import com.prisalor.app.AsyncCallback;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessageSyncTest extends AppTestCase {

    @Test
    public void syncStoresServerMessagesHidesDroppedOnesAndReportsErrors() throws Exception {
        // Messages 1 and 2 are in tab "messages", 3 there is flagged deleted, and 5 is in another
        // tab; the results show that only 1 and 2 come through.
        backend.putMessage(message("1", "messages"));
        backend.putMessage(message("2", "messages").put("geoFencingEnabled", true));
        backend.putMessage(message("3", "messages").put("deleted", true));
        backend.putMessage(message("5", "other"));
        // A local message the server doesn't list; it still appears in getMessagesIds after the
        // sync.
        MessageDatabase.getInstance().addMessage(MessageDatabaseTest.message("9", false));

        final List<List<MessageEntity>> results = new ArrayList<List<MessageEntity>>();
        final List<ErrorEntity> errors = new ArrayList<ErrorEntity>();
        AsyncCallback<List<MessageEntity>> callback = new AsyncCallback<List<MessageEntity>>() {
            @Override
            public void onResult(List<MessageEntity> result) {
                results.add(result);
            }

            @Override
            public void onError(ErrorEntity errorEntity, Throwable exception) {
                errors.add(errorEntity);
            }
        };
        MessageHandler.getInstance(app).syncMessages(callback);
        waitUntil(() -> !results.isEmpty());

        // Deleted message 3 and message 5 from the other tab are left out; the geofencing flag of
        // 2 is kept.
        assertEquals(Arrays.asList("1", "2"), MessageDatabaseTest.ids(results.get(0)));
        assertTrue(results.get(0).get(1).isGeoFencingEnabled());
        // Both synced messages are stored as new.
        assertEquals(2, MessageDatabase.getInstance().getMessages(true).size());
        assertTrue(MessageDatabase.getInstance().getMessagesIds().contains("9"));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(MessageHandler.MESSAGE_ACTION_UPDATE_MESSAGE_LIST, broadcasts.get(broadcasts.size() - 1).getAction());

        backend.stop();
        MessageHandler.getInstance(app).syncMessages(callback);
        waitUntil(() -> !errors.isEmpty());
        // The failed sync adds nothing to results.
        assertEquals(1, results.size());
    }
}
