/*
 * Holds a list row's id and title, which are fixed, plus its selection and background colour,
 * which change after construction. The row colour is 0 until setRowColor runs, for example through
 * ViewUtils.wrapWithItemSettings.
 */
package com.prisalor.common.entities;

/**
 * An item of a list screen.
 */
public class CommonListEntity {

    private final String mId;
    private final String mTitle;
    private boolean mSelected;
    private int mRowColor;

    public CommonListEntity(final String id, final String title, final boolean selected) {
        mId = id;
        mTitle = title;
        mSelected = selected;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(final boolean selected) {
        mSelected = selected;
    }

    public int getRowColor() {
        return mRowColor;
    }

    public void setRowColor(final int rowColor) {
        mRowColor = rowColor;
    }
}
