/*
 * Holds the SQLiteOpenHelper for the single prisalor.db file, which delegates creating and
 * upgrading tables to every CommonDatabase registered with it. Registration happens in
 * CommonDatabase's constructor and must come before the database is first opened, because onCreate
 * and onUpgrade only reach databases already in the list.
 */
package com.prisalor.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prisalor.common.database.CommonDatabase;

import java.util.ArrayList;
import java.util.List;

public class StorageAccessor {

    /**
     * The app's SQLite database, shared by the databases registered with it.
     */
    public static class DbHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "prisalor.db";
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new numbers
         * on the next open.
         */
        private static final int DATABASE_VERSION = 16;

        private final List<CommonDatabase> mDatabases = new ArrayList<CommonDatabase>();

        public DbHelper(final Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public void addDatabase(final CommonDatabase database) {
            mDatabases.add(database);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (CommonDatabase database : mDatabases) {
                database.createDatabase(db);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (CommonDatabase database : mDatabases) {
                // The int versions widen to float, e.g. 15 to 15.0f; the boolean each call returns
                // is not used here.
                database.upgradeDatabase(db, oldVersion, newVersion);
            }
        }
    }
}
