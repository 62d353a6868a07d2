// Stand-in for the analytics service, which can't be had here: it logs each action.
package com.prisalor.analytics;

import android.content.Context;
import android.util.Log;

public class AppAnalytics {

    public static void sendAction(final Context context, final String action, final String label) {
        Log.i("AppAnalytics", action + (label == null ? "" : ": " + label));
    }
}
