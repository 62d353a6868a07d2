/*
 * Exercises MessageDatabase on its shared instance: adding, reading all or only new messages,
 * marking all read, removing, and merging a server list with updateMessages.
 */
package com.prisalor.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageDatabaseTest {

    static MessageEntity message(String id, boolean isNew) {
        MessageEntity message = new MessageEntity();
        message.setId(id);
        message.setTitle("Message " + id);
        // Passing true makes the message new, as the getMessages(true) checks below show.
        message.setMarkAsRead(isNew);
        return message;
    }

    static List<String> ids(List<MessageEntity> messages) {
        List<String> ids = new ArrayList<String>();
        for (MessageEntity message : messages) {
            ids.add(message.getId());
        }
        return ids;
    }

    @Test
    public void storesReadsRemovesAndUpdatesMessages() throws Exception {
        MessageDatabase database = MessageDatabase.getInstance();
        database.addMessage(message("1", false));
        database.addMessage(message("2", true));
        assertEquals(Arrays.asList("1", "2"), ids(database.getMessages(false)));
        assertEquals(Arrays.asList("2"), ids(database.getMessages(true)));

        database.markAllAsRead();
        assertTrue(database.getMessages(true).isEmpty());

        // Removing hides the message from getMessages, but its id stays in getMessagesIds.
        database.removeMessage(database.getMessages(false).get(0));
        assertEquals(Arrays.asList("2"), ids(database.getMessages(false)));
        assertEquals(new HashSet<String>(Arrays.asList("1", "2")), new HashSet<String>(database.getMessagesIds()));

        // the server lists 3, new, and no longer 2
        List<MessageEntity> stored = database.updateMessages(Arrays.asList(message("1", false), message("3", false)));
        assertEquals(Arrays.asList("3"), ids(stored));
        // Stored as new even though it was passed as not new.
        assertTrue(stored.get(0).isNew());
        assertEquals(new HashSet<String>(Arrays.asList("1", "2", "3")), new HashSet<String>(database.getMessagesIds()));
    }
}
