/*
 * Keeps the app code and a fixed array of tabs, and finds tabs by id.
 */
package com.prisalor.app;

import com.prisalor.model.Tab;

/**
 * Holds the app's code and its tabs.
 */
public class CachingManager {

    private final String mAppCode;
    private final Tab[] mTabs;

    public CachingManager(final String appCode, final Tab... tabs) {
        mAppCode = appCode;
        mTabs = tabs;
    }

    public String getAppCode() {
        return mAppCode;
    }

    /**
     * Scans in constructor order and returns the first tab whose id equals tabId; null when none
     * match, including a null tabId.
     */
    public Tab findTab(final String tabId) {
        for (Tab tab : mTabs) {
            if (tab.getId().equals(tabId)) {
                return tab;
            }
        }

        return null;
    }
}
