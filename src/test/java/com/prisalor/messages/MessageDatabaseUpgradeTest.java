/*
 * Writes a message_table file by hand in the shape and version of an older schema. It then opens
 * it through MessageDatabase, checking that the row survives and that new messages can be stored
 * and read as new afterwards.
 */
package com.prisalor.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.prisalor.app.AppCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MessageDatabaseUpgradeTest {

    @Test
    public void upgradeFromVersion15KeepsRowsAndAddsIsNew() throws Exception {
        File file = AppCore.getInstance().getDatabasePath("prisalor.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The old table has no column for the new-message flag.
        old.execSQL("CREATE TABLE message_table (id INTEGER, type INTEGER, url TEXT, tabId TEXT, categoryId TEXT, "
                + "detailId TEXT, date INTEGER, paths TEXT, message_text TEXT, gfEnabled INTEGER, isDeleted INTEGER, activeTill INTEGER)");
        old.execSQL("INSERT INTO message_table (id, message_text, isDeleted) VALUES (7, 'kept', 0)");
        // Version 15 is the version this upgrade starts from.
        old.setVersion(15);
        old.close();

        MessageDatabase database = MessageDatabase.getInstance();
        // message_text is read back as the title. The kept row had no flag to carry, so it reads
        // as not new.
        MessageEntity kept = database.getMessages(false).get(0);
        assertEquals("kept", kept.getTitle());
        assertFalse(kept.isNew());

        // After the upgrade, a new message is stored and found by getMessages(true).
        database.addMessage(MessageDatabaseTest.message("8", true));
        assertEquals("8", database.getMessages(true).get(0).getId());
        assertTrue(database.getMessagesIds().contains("7"));
    }
}
