/*
 * Binds CommonListEntity items to the platform's multiple-choice row layout, whose root is a
 * CheckedTextView. Each row's text, check mark and colours come from the item and the shared
 * UISettings.
 */
package com.prisalor.messages;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.prisalor.common.entities.CommonListEntity;
import com.prisalor.model.UISettings;

import java.util.List;

/**
 * The rows of the subscriptions: each topic's title, checked when chosen.
 */
public class SubscriptionAdapter extends ArrayAdapter<CommonListEntity> {

    private final UISettings mUISettings;

    public SubscriptionAdapter(final Context context, final List<CommonListEntity> items, final UISettings uiSettings) {
        super(context, android.R.layout.simple_list_item_multiple_choice, items);
        mUISettings = uiSettings;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter reuses convertView or inflates the layout and fills in the item's
        // toString(); the cast relies on that layout's root being a CheckedTextView.
        CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
        CommonListEntity item = getItem(position);
        view.setText(item.getTitle());
        // The check state is set on every bind, so a reused row never keeps a previous item's
        // check.
        view.setChecked(item.isSelected());
        view.setTextColor(mUISettings.getFeatureTextColor());
        // An item whose colour was never set has 0 here, which is fully transparent.
        view.setBackgroundColor(item.getRowColor());
        return view;
    }
}
