/*
 * Gives list screens a shared lifecycle. onCreateView inflates the subclass layout and reads the
 * tab id argument and that tab's UI settings from the cache. It then finds the list view, decodes
 * the background (blurred when the settings ask) and hands it to onBackgroundLoaded, and last
 * calls the subclass's loadData. loadPostData disables the views from getViewsRef while a POST
 * runs and enables them again on result or error. It refreshes the controls only when tryParseData
 * accepts the answer and the fragment still has an activity. initListViewListener flips an item's
 * selection on each click.
 */
package com.prisalor.common.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.prisalor.api.error.ErrorEntity;
import com.prisalor.app.AppCore;
import com.prisalor.app.AsyncCallback;
import com.prisalor.app.CachingManager;
import com.prisalor.app.DataSource;
import com.prisalor.common.entities.CommonListEntity;
import com.prisalor.model.Tab;
import com.prisalor.model.UISettings;
import com.prisalor.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * Base of the list screens: loads a tab's items from the server and shows them in android:id/list.
 */
public abstract class CommonListFragment<T extends CommonListEntity> extends Fragment {

    /**
     * Key of the argument holding the tab id; initSettingsData reads it through getArguments(), so
     * the fragment must be created with an arguments bundle.
     */
    public static final String TAB_ID = "tab_id";

    /**
     * Shrink factor of the blur: a 400x200 image is scaled to 50x25 and back, so each output pixel
     * comes from roughly an 8x8 block of the source.
     */
    private static final int BLUR_SCALE = 8;

    protected String mTabId;
    protected UISettings mUISettings;
    protected List<T> listItems;
    protected ViewGroup root;
    protected ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
        // Must run before the background is decoded, because mUISettings is read right below; it
        // is set only when the tab is found in the cache, and nothing below checks it for null.
        initSettingsData();
        initViews(root);

        Bitmap background = BitmapFactory.decodeResource(getResources(), mUISettings.getBackgroundImage());
        if (mUISettings.isUseBlurEffect()) {
            // scaling down and up again blurs the image
            int width = background.getWidth();
            int height = background.getHeight();
            // Math.max keeps each side at least one pixel, since createScaledBitmap rejects a zero
            // size: a 5-pixel-wide image gives 5 / 8 = 0, raised to 1.
            Bitmap small = Bitmap.createScaledBitmap(background, Math.max(1, width / BLUR_SCALE), Math.max(1, height / BLUR_SCALE), true);
            background = Bitmap.createScaledBitmap(small, width, height, true);
        }
        onBackgroundLoaded(background);

        // Called last, so the subclass can fill listView and use the settings and background
        // already in place.
        loadData();
        return root;
    }

    protected void initSettingsData() {
        mTabId = getArguments().getString(TAB_ID);
        Tab tab = cacher().findTab(mTabId);
        if (tab != null) {
            mUISettings = tab.getUISettings();
        }
    }

    protected void initViews(ViewGroup root) {
        listView = root.findViewById(android.R.id.list);
    }

    protected Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    protected CachingManager cacher() {
        return AppCore.getInstance().getCachingManager();
    }

    protected abstract String getRequestUrl();

    protected abstract int getLayoutId();

    protected abstract void loadData();

    /**
     * @return true when the controls should be updated with the parsed data
     */
    protected abstract boolean tryParseData(String dataToParse);

    protected abstract List<WeakReference<View>> getViewsRef();

    public abstract void onBackgroundLoaded(Bitmap bmp);

    /**
     * Does nothing by default; loadPostData calls it only with an activity it has just checked is
     * not null.
     */
    protected void updateControlsWithData(Activity holdActivity) {
    }

    protected void loadPostData(final Map<String, String> params) {
        // Disabled before the request starts, so the user can't send a second post while this one
        // is pending.
        setViewsEnabled(false);
        DataSource.getInstance().postData(new AsyncCallback<String>() {
            @Override
            public void onResult(String result) {
                setViewsEnabled(true);
                // The answer may arrive after the fragment has left its activity. tryParseData
                // still runs, but the controls are updated only while an activity exists.
                if (tryParseData(result) && getActivity() != null) {
                    updateControlsWithData(getActivity());
                }
            }

            @Override
            public void onError(ErrorEntity errorEntity, Throwable exception) {
                setViewsEnabled(true);
                if (getActivity() != null) {
                    // Uses the application context, which is read through getActivity() and so
                    // needs the activity that was just checked.
                    ViewUtils.showCustomToast(getApplicationContext(), errorEntity.getMessage());
                }
            }
        }, getRequestUrl(), params);
    }

    protected void initListViewListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes listItems directly, so the adapter must show
                // listItems in the same order, one row per item.
                T item = listItems.get(position);
                item.setSelected(!item.isSelected());
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    private void setViewsEnabled(final boolean enabled) {
        // Views that have already been collected give null and are skipped.
        for (WeakReference<View> viewRef : getViewsRef()) {
            View view = viewRef.get();
            if (view != null) {
                view.setEnabled(enabled);
            }
        }
    }
}
