package com.prisalor.common.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prisalor.storage.StorageAccessor;

/**
 * Base of the app's databases: each keeps its tables in the helper's database and is registered with it.
 */
public abstract class CommonDatabase {

    protected final StorageAccessor.DbHelper mHelper;
    protected final Object mLocker;

    public CommonDatabase(final StorageAccessor.DbHelper helper, final Object locker) {
        mHelper = helper;
        mLocker = locker;
        helper.addDatabase(this);
    }

    public abstract void createDatabase(SQLiteDatabase db);

    public abstract void dropDatabase(SQLiteDatabase db);

    public abstract boolean upgradeDatabase(SQLiteDatabase db, float oldVersion, float newVersion);

    protected boolean getBoolean(final Cursor cursor, final String column) {
        return cursor.getInt(cursor.getColumnIndex(column)) == 1;
    }
}
