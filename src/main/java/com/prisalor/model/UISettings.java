/*
 * Holds the colours and background image of a tab: six values fixed at construction, plus a blur
 * flag that starts false and is the only part that can change. AppCore builds one for the messages
 * tab from colour resources. SubscriptionAdapter, BZButtonStyle and ViewUtils read its colours.
 */
package com.prisalor.model;

/**
 * The colours and background image of a tab.
 */
public class UISettings {

    /**
     * The colour fields hold resolved ARGB values, while mBackgroundImage holds a drawable
     * resource id.
     */
    private final int mFeatureTextColor;
    private final int mButtonColor;
    private final int mButtonTextColor;
    /**
     * ViewUtils.wrapWithItemSettings gives this colour to list indices 0, 2, 4 and mEvenRowColor
     * to 1, 3, 5.
     */
    private final int mOddRowColor;
    private final int mEvenRowColor;
    private final int mBackgroundImage;
    private boolean mUseBlurEffect;

    public UISettings(final int featureTextColor, final int buttonColor, final int buttonTextColor,
                      final int oddRowColor, final int evenRowColor, final int backgroundImage) {
        mFeatureTextColor = featureTextColor;
        mButtonColor = buttonColor;
        mButtonTextColor = buttonTextColor;
        mOddRowColor = oddRowColor;
        mEvenRowColor = evenRowColor;
        mBackgroundImage = backgroundImage;
    }

    public int getFeatureTextColor() {
        return mFeatureTextColor;
    }

    public int getButtonColor() {
        return mButtonColor;
    }

    public int getButtonTextColor() {
        return mButtonTextColor;
    }

    public int getOddRowColor() {
        return mOddRowColor;
    }

    public int getEvenRowColor() {
        return mEvenRowColor;
    }

    /**
     * @return the drawable resource of the background image
     */
    public int getBackgroundImage() {
        return mBackgroundImage;
    }

    public boolean isUseBlurEffect() {
        return mUseBlurEffect;
    }

    public void setUseBlurEffect(final boolean useBlurEffect) {
        mUseBlurEffect = useBlurEffect;
    }
}
