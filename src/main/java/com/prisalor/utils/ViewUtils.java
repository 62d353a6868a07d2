package com.prisalor.utils;

import android.content.Context;
import android.widget.Toast;

import com.prisalor.common.entities.CommonListEntity;
import com.prisalor.model.UISettings;

import java.util.List;

public class ViewUtils {

    public static void showCustomToast(final Context context, final String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Gives the items the settings' odd and even row colours in turn.
     * @return the same list
     */
    public static <T extends CommonListEntity> List<T> wrapWithItemSettings(final List<T> items, final UISettings settings) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setRowColor(i % 2 == 0 ? settings.getOddRowColor() : settings.getEvenRowColor());
        }
        return items;
    }
}
