/*
 * Splits push intents in two. A registration intent stores its registration_id extra as the device
 * token, and every other action passes the message extra to the MessageHandler.
 */
package com.prisalor.pushnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prisalor.app.AppCore;
import com.prisalor.messages.MessageHandler;

/**
 * Takes the push service's intents: the device's registration and the pushed messages.
 */
public class PushReceiver extends BroadcastReceiver {

    private static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (REGISTRATION_ACTION.equals(intent.getAction())) {
            AppCore.getInstance().getAppSettings().setDeviceToken(context, intent.getStringExtra("registration_id"));
        } else {
            // Any action other than registration lands here; a missing message extra is passed on
            // as null.
            MessageHandler.getInstance(context.getApplicationContext()).onReceive(intent.getStringExtra("message"));
        }
    }
}
