/*
 * Lazily created singleton over one private SharedPreferences file named storage_keeper, storing
 * strings by key.
 */
package com.prisalor.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisalor.app.AppCore;

/**
 * Keeps the app's small values between starts.
 */
public class StorageKeeper {

    private static StorageKeeper sInstance;

    public static StorageKeeper instance() {
        if (sInstance == null) {
            sInstance = new StorageKeeper();
        }

        return sInstance;
    }

    private SharedPreferences getPreferences() {
        // Looked up on each call through AppCore, so it needs the application to exist; Android
        // caches the preferences object per name.
        return AppCore.getInstance().getSharedPreferences("storage_keeper", Context.MODE_PRIVATE);
    }

    public String get(final String key) {
        // Null for a key that was never put.
        return getPreferences().getString(key, null);
    }

    public void put(final String key, final String value) {
        // commit writes synchronously, and its success result is not checked.
        getPreferences().edit().putString(key, value).commit();
    }
}
