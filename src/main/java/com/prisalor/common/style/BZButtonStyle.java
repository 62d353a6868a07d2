/*
 * Lazily created singleton that paints a button with a UISettings' button colour and button text
 * colour; the Context argument is not used.
 */
package com.prisalor.common.style;

import android.content.Context;
import android.widget.Button;

import com.prisalor.model.UISettings;

public class BZButtonStyle {

    private static BZButtonStyle sInstance;

    public static BZButtonStyle getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new BZButtonStyle();
        }

        return sInstance;
    }

    public void apply(final UISettings settings, final Button button) {
        // A flat colour replaces the button's background drawable.
        button.setBackgroundColor(settings.getButtonColor());
        button.setTextColor(settings.getButtonTextColor());
    }
}
