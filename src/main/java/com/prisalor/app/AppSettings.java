/*
 * Stores and reads the push service's device token under one key in StorageKeeper's preferences;
 * the Context arguments are not used.
 */
package com.prisalor.app;

import android.content.Context;

import com.prisalor.storage.StorageKeeper;

public class AppSettings {

    private static final String DEVICE_TOKEN_KEY = "device_token";

    /**
     * @return the token that the push service gave this device
     */
    public String getDeviceToken(final Context context) {
        // Null until setDeviceToken has stored a value.
        return StorageKeeper.instance().get(DEVICE_TOKEN_KEY);
    }

    public void setDeviceToken(final Context context, final String deviceToken) {
        StorageKeeper.instance().put(DEVICE_TOKEN_KEY, deviceToken);
    }
}
