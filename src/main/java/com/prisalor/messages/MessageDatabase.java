/*
 * Stores pushed and synced messages in a single SQLite table, behind a process-wide singleton that
 * shares the helper and lock object passed to CommonDatabase. Each method that touches the table
 * synchronizes on mLocker and opens the database from mHelper for that call alone. Deletion is
 * soft: removeMessage rewrites the row with isDeleted set, and getMessages filters such rows out.
 * updateMessages ties the parts together: it inserts unseen server messages, soft-deletes local
 * ones the server no longer lists, and re-reads the visible list.
 */
package com.prisalor.messages;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.prisalor.common.database.CommonDatabase;
import com.prisalor.storage.StorageAccessor;
import com.prisalor.storage.StorageException;
import com.prisalor.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessageDatabase extends CommonDatabase {

    // Table names.
    private static final String MESSAGE_TABLE = "message_table";

    // Columns names.
    private static final String COLUMN_MESSAGE_TEXT = "message_text";
    private static final String COLUMN_MESSAGE_TYPE = "type";
    private static final String COLUMN_MESSAGE_URL = "url";

    // it is used to connect particular message with tab
    private static final String COLUMN_MESSAGE_TAB_ID = "tabId";
    private static final String COLUMN_MESSAGE_CATEGORY_ID = "categoryId";
    private static final String COLUMN_MESSAGE_DETAIL_ID = "detailId";
    private static final String COLUMN_MESSAGE_DATE = "date";
    private static final String COLUMN_MESSAGE_PATHS = "paths";
    private static final String COLUMN_MESSAGE_GF_ENABLED = "gfEnabled";
    /**
     * Soft-delete flag stored as 1 or 0. Rows with 1 stay in the table, so getMessagesIds still
     * returns their ids and updateMessages does not insert them again.
     */
    private static final String COLUMN_MESSAGE_IS_DELETED = "isDeleted";
    private static final String COLUMN_MESSAGE_ACTIVE_TILL = "activeTill";
    /**
     * Added by the version 15 to 16 upgrade; getMessages reads it by name rather than by position.
     */
    private static final String COLUMN_MESSAGE_IS_NEW = "is_new";

    // Tables request.
    private static final String REQUEST_CREATE_MESSAGE_TABLE =
            "CREATE TABLE \"" + MESSAGE_TABLE + "\" " +
                    "(\"" + "id" + "\" INTEGER," +
                    "\"" + COLUMN_MESSAGE_TYPE + "\" INTEGER," +
                    "\"" + COLUMN_MESSAGE_URL  + "\" TEXT," +
                    "\"" + COLUMN_MESSAGE_TAB_ID + "\" TEXT," +
                    "\"" + COLUMN_MESSAGE_CATEGORY_ID + "\" TEXT," +
                    "\"" + COLUMN_MESSAGE_DETAIL_ID + "\" TEXT," +
                    "\"" + COLUMN_MESSAGE_DATE + "\" INTEGER," +
                    "\"" + COLUMN_MESSAGE_PATHS + "\" TEXT," +
                    "\"" + COLUMN_MESSAGE_TEXT + "\" TEXT, " +
                    "\"" + COLUMN_MESSAGE_GF_ENABLED + "\" INTEGER," +
                    "\"" + COLUMN_MESSAGE_IS_DELETED + "\" INTEGER," +
                    "\"" + COLUMN_MESSAGE_ACTIVE_TILL + "\" INTEGER," +
                    "\"" + COLUMN_MESSAGE_IS_NEW + "\" INTEGER)";

    /**
     * Used by dropDatabase; IF EXISTS lets the drop succeed when the table was never created.
     */
    private static final String REQUEST_DROP_MESSAGES_TABLE =
            "DROP TABLE IF EXISTS " + MESSAGE_TABLE;

    private static final String REQUEST_GET_ALL_MESSAGES_IDS() {
        return "SELECT " +
                "id" + " FROM " + MESSAGE_TABLE;
    }

    /**
     * The column order here fixes the cursor indexes getMessages reads (id at 0 through is_new at
     * 12). Reordering one without the other hands values to the wrong setters.
     */
    private static final String REQUEST_GET_ALL_MESSAGES() {
        return "SELECT " +
                "id" + ", " +
                COLUMN_MESSAGE_TYPE + ", " +
                COLUMN_MESSAGE_URL + ", " +
                COLUMN_MESSAGE_TAB_ID + ", " +
                COLUMN_MESSAGE_CATEGORY_ID + ", " +
                COLUMN_MESSAGE_DETAIL_ID + ", " +
                COLUMN_MESSAGE_DATE + ", " +
                COLUMN_MESSAGE_PATHS + ", " +
                COLUMN_MESSAGE_TEXT + ", " +
                COLUMN_MESSAGE_GF_ENABLED + ", " +
                COLUMN_MESSAGE_IS_DELETED + ", " +
                COLUMN_MESSAGE_ACTIVE_TILL + ", " +
                COLUMN_MESSAGE_IS_NEW +
                " FROM " + MESSAGE_TABLE;
    }

    public static final String REQUEST_DELETE_MESSAGE(final String id) {
        return "DELETE FROM " + MESSAGE_TABLE +
                " WHERE " + "id" + " = " + id;
    }

    private static MessageDatabase sDatabase;
    /**
     * Creates the shared instance on the first call that supplies both a helper and a lock; later
     * calls return that instance and ignore their arguments. Before creation, a call with either
     * argument null returns null.
     */
    public static MessageDatabase getInstance(final StorageAccessor.DbHelper helper, final Object locker) {
        if (sDatabase == null) {
            if (helper != null && locker != null) {
                sDatabase = new MessageDatabase(helper, locker);
            } else {
                return null;
            }
        }

        return sDatabase;
    }

    /**
     * Returns null until the two-argument overload has created the instance; updateMessages relies
     * on it being set.
     */
    public static MessageDatabase getInstance() {
        return sDatabase;
    }

    protected MessageDatabase(final StorageAccessor.DbHelper helper, final Object locker) {
        super(helper, locker);
    }

    // ~ Override CommonDatabase methods START -----------------------------------------------------
    @Override
    public void createDatabase(SQLiteDatabase db) {
        db.execSQL(REQUEST_CREATE_MESSAGE_TABLE);
    }

    @Override
    public void dropDatabase(SQLiteDatabase db) {
        db.execSQL(REQUEST_DROP_MESSAGES_TABLE);
    }

    /**
     * Only the exact 15 to 16 step is migrated in place, by adding is_new, which keeps existing
     * rows. Any other version pair drops and recreates the table, so all stored messages are lost;
     * for example, 14 to 16 takes the drop path. Reports true in both cases.
     */
    @Override
    public boolean upgradeDatabase(SQLiteDatabase db, float oldVersion, float newVersion) {

        // add a new column for version 16
        if (oldVersion == 15 && newVersion == 16) {
            String addingColumn = String.format(Locale.getDefault(), "ALTER TABLE %s ADD COLUMN %s INTEGER",
                    MESSAGE_TABLE, COLUMN_MESSAGE_IS_NEW);
            db.execSQL(addingColumn);
        } else {
            dropDatabase(db);
            createDatabase(db);
        }

        return true;
    }
    // ~ Override CommonDatabase methods END -------------------------------------------------------

    public List<String> getMessagesIds() {
        // Returns the id of every row, soft-deleted ones included, which updateMessages uses to
        // avoid re-inserting a message the user removed. An empty table yields an empty list; a
        // null cursor yields null.
        List<String> result = new ArrayList<String>();
        synchronized (mLocker) {
            SQLiteDatabase db = mHelper.getReadableDatabase();
            db.beginTransaction();
            Cursor cursor = db.rawQuery(REQUEST_GET_ALL_MESSAGES_IDS(), null);
            if (cursor == null) {
                Log.d("DbHelper", "cursor = null");
                result = null;
            } else {
                boolean hasRow = cursor.moveToFirst();
                int cursorCount = cursor.getCount();

                // moveToFirst is false on an empty result, so the loop body never runs and the
                // list stays empty.
                if (hasRow && cursorCount > 0) {
                    while (hasRow) {

                        result.add(cursor.getString(0));

                        hasRow = cursor.moveToNext();
                    }
                }

                cursor.close();

                try {
                    // The transaction wraps a read only, so committing changes nothing in the
                    // table. endTransaction and close still run if setTransactionSuccessful
                    // throws.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }

            return result;
        }
    }


    /**
     * Builds one MessageEntity per row and keeps only those the filter allows; onlyUnread
     * restricts the result to rows for which isNew() is true. A null cursor returns null.
     */
    public List<MessageEntity> getMessages(boolean onlyUnread) {
        List<MessageEntity> result = new ArrayList<MessageEntity>();
        synchronized (mLocker) {
            SQLiteDatabase db = mHelper.getReadableDatabase();
            db.beginTransaction();
            Cursor cursor = db.rawQuery(REQUEST_GET_ALL_MESSAGES(), null);
            if (cursor == null) {
                Log.d("DbHelper", "cursor = null");
                result = null;
            } else {
                boolean hasRow = cursor.moveToFirst();
                int cursorCount = cursor.getCount();

                if (hasRow && cursorCount > 0) {
                    while (hasRow) {

                        MessageEntity item = new MessageEntity();

                        // get the result
                        item.setId(cursor.getString(0));
                        item.setType(cursor.getInt(1));
                        item.setUrl(cursor.getString(2));
                        item.setTabId(cursor.getString(3));
                        item.setCategoryId(cursor.getString(4));
                        item.setDetailId(cursor.getString(5));
                        item.setTimeStamp(cursor.getLong(6));
                        item.setPaths(cursor.getString(7));
                        item.setTitle(cursor.getString(8));
                        // Only the stored value 1 counts as true; any other integer reads as
                        // false.
                        item.setGeoFencingEnabled(cursor.getInt(9) == 1);
                        item.setDeleted(cursor.getInt(10) == 1);
                        item.setActiveTill(cursor.getLong(11));
                        // is_new is read by name through the inherited getBoolean, so this one
                        // column does not depend on the select order.
                        item.setMarkAsRead(getBoolean(cursor, COLUMN_MESSAGE_IS_NEW));

                        // we should not show messages marked as deleted.
                        // also we should not show read messages in case of onlyUnread = true
                        if (!item.isDeleted() && (!onlyUnread || item.isNew())) {
                            result.add(item);
                        }

                        hasRow = cursor.moveToNext();
                    }
                }

                cursor.close();

                try {
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }

            return result;
        }
    }

    /**
     * Upserts by id: inside one transaction, any row with the same id is deleted and a fresh row
     * is inserted, so the stored row mirrors the whole entity. A null id skips the delete, so each
     * such call adds another row. Any exception leaves the transaction unmarked, so endTransaction
     * rolls back both steps, and it surfaces as StorageException. The finally block closes the
     * database.
     */
    public void addMessage(final MessageEntity item) throws StorageException {
        synchronized (mLocker) {
            SQLiteDatabase db = mHelper.getWritableDatabase();

            try {
                db.beginTransaction();

                ContentValues values = new ContentValues();
                // delete old if exist
                if (item.getId() != null) {
                    db.delete(MESSAGE_TABLE, "id = ?", new String[] { item.getId() });
                }

                values.put("id", item.getId());
                values.put(COLUMN_MESSAGE_TYPE, item.getType());
                values.put(COLUMN_MESSAGE_URL, item.getUrl());
                values.put(COLUMN_MESSAGE_TAB_ID, item.getTabId());
                values.put(COLUMN_MESSAGE_CATEGORY_ID, item.getCategoryId());
                values.put(COLUMN_MESSAGE_DETAIL_ID, item.getDetailId());
                values.put(COLUMN_MESSAGE_DATE, item.getTimeStamp());
                values.put(COLUMN_MESSAGE_PATHS, item.getPaths());
                values.put(COLUMN_MESSAGE_TEXT, item.getTitle());
                values.put(COLUMN_MESSAGE_GF_ENABLED, item.isGeoFencingEnabled() ? 1 : 0);
                values.put(COLUMN_MESSAGE_IS_DELETED, item.isDeleted() ? 1 : 0);
                values.put(COLUMN_MESSAGE_ACTIVE_TILL, item.getActiveTill());
                // Written from isNew(); markAllAsRead later overwrites it with 0 on every row.
                values.put(COLUMN_MESSAGE_IS_NEW, item.isNew());

                db.insert(MESSAGE_TABLE, null, values);
                values.clear();

                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new StorageException("error with adding Note's data to the storage");
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    // instead of deleting mark as deleted, so the message is not added again from the server
    public void removeMessage(final MessageEntity item) {
        // Rewrites the row through addMessage with the flag set, which also changes the caller's
        // entity. A storage failure is only printed, so the caller cannot tell whether the flag
        // was saved.
        try {
            item.setDeleted(true);
            addMessage(item);

        } catch (StorageException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears is_new on every row in a single update, without a transaction. Returns true when at
     * least one row changed, so an empty table gives false.
     */
    public boolean markAllAsRead() throws StorageException {
        synchronized (mLocker) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            long affectedRows = 0;

            try {
                ContentValues values = new ContentValues();
                values.put(COLUMN_MESSAGE_IS_NEW, 0);
                affectedRows = db.update(MESSAGE_TABLE, values, null, null);
                values.clear();
            } catch (Exception e) {
                throw new StorageException("error to update the score to the database");
            } finally {
                db.close();
            }

            return affectedRows > 0;
        }
    }

    /**
     * Stores the new server messages and marks the local messages missing on the server as deleted.
     * @param serverMessages the messages received from the server
     * @return the stored messages, or null if a new message could not be stored
     */
    public List<MessageEntity> updateMessages(List<MessageEntity> serverMessages) {
        // Includes soft-deleted ids, so a message the user removed is not inserted again while the
        // server still lists it.
        List<String> storedItems = MessageDatabase.getInstance().getMessagesIds();

        for (MessageEntity sm : serverMessages) {
            // Only messages with a non-empty id that is unknown locally are inserted. A message
            // already stored keeps its stored fields, including its deleted and is_new flags, even
            // if the server copy differs. The contains check is case-sensitive.
            if (StringUtils.isNotEmpty(sm.getId()) && !storedItems.contains(sm.getId())) {
                try {
                    // Each newly inserted server message gets setMarkAsRead(true) before being
                    // written. The first storage failure abandons the sync and returns null, and
                    // inserts made before it stay in place.
                    sm.setMarkAsRead(true);
                    MessageDatabase.getInstance().addMessage(sm);
                } catch (StorageException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        // Worked example: stored A and B, server sends B and C. C is inserted above, A is absent
        // from the server list here and is soft-deleted, and the final read returns B and C.
        List<MessageEntity> localMessages = MessageDatabase.getInstance().getMessages(false);
        // The local list excludes deleted rows, so only visible messages are compared; ids here
        // match ignoring case.
        for (MessageEntity localMessage : localMessages) {
            boolean hasId = false;
            for (MessageEntity serverMessage : serverMessages) {
                if (localMessage.getId().equalsIgnoreCase(serverMessage.getId())) {
                    hasId = true;
                    break;
                }
            }

            if (!hasId) {
                MessageDatabase.getInstance().removeMessage(localMessage);
            }
        }


        // Re-reads from storage so the result reflects both the inserts and the soft deletes.
        return MessageDatabase.getInstance().getMessages(false);
    }
}
