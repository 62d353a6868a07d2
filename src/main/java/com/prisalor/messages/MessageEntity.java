/*
 * Plain serializable bean for one message, with a getter and setter per field and no logic. A
 * fresh instance has false flags, 0 for type and the long fields, and null strings. No
 * serialVersionUID is declared, so Java computes one from the class shape, and changing the fields
 * breaks reading instances serialized before.
 */
package com.prisalor.messages;

import java.io.Serializable;

public class MessageEntity implements Serializable {

    private String id;
    private int type;
    private String url;
    private String tabId;
    private String categoryId;
    private String detailId;
    private long timeStamp;
    private String paths;
    private String title;
    private boolean geoFencingEnabled;
    private boolean deleted;
    private long activeTill;
    /**
     * Coordinates and radius are kept as Strings, so a consumer must parse them, and a null or
     * malformed value only fails at that point.
     */
    private String latitude;
    private String longitude;
    private String radius;
    /**
     * Read through isNew() but written only through setMarkAsRead.
     */
    private boolean isNew;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTabId() {
        return tabId;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getDetailId() {
        return detailId;
    }

    public void setDetailId(String detailId) {
        this.detailId = detailId;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getPaths() {
        return paths;
    }

    public void setPaths(String paths) {
        this.paths = paths;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isGeoFencingEnabled() {
        return geoFencingEnabled;
    }

    public void setGeoFencingEnabled(boolean geoFencingEnabled) {
        this.geoFencingEnabled = geoFencingEnabled;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public long getActiveTill() {
        return activeTill;
    }

    public void setActiveTill(long activeTill) {
        this.activeTill = activeTill;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getRadius() {
        return radius;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * The argument is stored unchanged, so setMarkAsRead(true) makes isNew() return true.
     */
    public void setMarkAsRead(boolean isNew) {
        this.isNew = isNew;
    }
}
