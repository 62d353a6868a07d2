/*
 * Immutable pairing of a tab id with the UISettings used to draw it; CachingManager finds tabs by
 * this id.
 */
package com.prisalor.model;

public class Tab {

    private final String mId;
    private final UISettings mUISettings;

    public Tab(final String id, final UISettings uiSettings) {
        mId = id;
        mUISettings = uiSettings;
    }

    public String getId() {
        return mId;
    }

    public UISettings getUISettings() {
        return mUISettings;
    }
}
