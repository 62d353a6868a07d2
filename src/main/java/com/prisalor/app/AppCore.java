/*
 * Builds the app-wide objects once when the process starts and hands them out through a static
 * instance. These are the messages tab's colours read from resources, a CachingManager holding the
 * app code and that one tab, the settings, the location finder, and the message database and
 * handler. Callers such as DataSource and StorageKeeper reach them through getInstance(), which
 * returns null until onCreate has run.
 */
package com.prisalor.app;

import android.app.Application;
import android.content.res.Resources;

import com.prisalor.layout.R;
import com.prisalor.messages.MessageDatabase;
import com.prisalor.messages.MessageHandler;
import com.prisalor.model.Tab;
import com.prisalor.model.UISettings;
import com.prisalor.storage.StorageAccessor;

public class AppCore extends Application {

    private static AppCore sInstance;

    private CachingManager mCachingManager;
    private AppSettings mAppSettings;
    private LocationFinder mLocationFinder;
    private UISettings mMessagesTabUISettings;

    public static AppCore getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before the steps below, so any of them that calls getInstance() finds this
        // instance.
        sInstance = this;

        Resources res = getResources();
        // One UISettings object is shared by the tab and by getMessagesTabUISettings, so setting
        // its blur flag is seen through both.
        mMessagesTabUISettings = new UISettings(res.getColor(R.color.feature_text_color),
                res.getColor(R.color.button_color), res.getColor(R.color.button_text_color),
                res.getColor(R.color.odd_row_color), res.getColor(R.color.even_row_color),
                R.drawable.messages_background);
        String messageTabId = getString(R.string.messages_tab_id);

        // With a single tab, findTab returns null for any id other than messages_tab_id.
        mCachingManager = new CachingManager(getString(R.string.app_code), new Tab(messageTabId, mMessagesTabUISettings));
        mAppSettings = new AppSettings();
        mLocationFinder = new LocationFinder(this);

        MessageDatabase.getInstance(new StorageAccessor.DbHelper(this), new Object());
        MessageHandler.getInstance(this).setMessageTabId(messageTabId);
    }

    public CachingManager getCachingManager() {
        return mCachingManager;
    }

    public AppSettings getAppSettings() {
        return mAppSettings;
    }

    public LocationFinder getLocationFinder() {
        return mLocationFinder;
    }

    public UISettings getMessagesTabUISettings() {
        return mMessagesTabUISettings;
    }
}
