/*
 * Shows a list of subscription entries fetched by POST from subscriptions.php and posts back the
 * ids of the selected ones. loadData adds a firstRun flag only on the first load for each tab, and
 * loadPostData adds the app code, tab id, platform and device token to every request, including
 * the save request. tryParseData fills listItems from the response. updateControlsWithData then
 * either binds the list or, once sendSavedStates has set isSaving, shows a saved toast and
 * finishes the activity.
 */
package com.prisalor.messages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prisalor.app.AppCore;
import com.prisalor.common.entities.CommonListEntity;
import com.prisalor.common.fragments.CommonListFragment;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.layout.R;
import com.prisalor.model.Tab;
import com.prisalor.parser.JsonParser;
import com.prisalor.storage.StorageKeeper;
import com.prisalor.utils.ApiUtils;
import com.prisalor.utils.StringUtils;
import com.prisalor.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SubscriptionListFragment extends CommonListFragment<CommonListEntity> {

    private Button saveButton;
    /**
     * Once set, this is never cleared in this class, so every later response is handled as a save
     * confirmation rather than as list data.
     */
    private boolean isSaving = false;

    @Override
    protected void initViews(ViewGroup root) {
        super.initViews(root);
        View lineView = root.findViewById(R.id.subscriptions_line);
        lineView.setBackgroundColor(mUISettings.getFeatureTextColor());
        
        TextView textView = root.findViewById(R.id.subscriptions_text);
        textView.setText(R.string.subscriptions_info);
        textView.setTextColor(mUISettings.getFeatureTextColor());
        
        saveButton = root.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendSavedStates();
			}
		});
        BZButtonStyle.getInstance(getApplicationContext()).apply(mUISettings, saveButton);
    }

    @Override
    protected String getRequestUrl() {
        return "subscriptions.php";
    }

    @Override
    protected void loadData() {
        final Map<String, String> params = new LinkedHashMap<String, String>();
        
        // The key is built per tab, so each tab sends firstRun=1 once; storing "used" makes later
        // loads skip the flag.
        String key = "subscriptions.php" + mTabId + "is_first_time";
        String firstRunKey = StorageKeeper.instance().get(key);

        if (StringUtils.isEmpty(firstRunKey)) {
        	StorageKeeper.instance().put(key, "used");
        	params.put("firstRun", "1");
        }
        loadPostData(params);
    }

    @Override
	protected void loadPostData(final Map<String, String> params) {
		// The caller's map is filled in place, so a save request carries these fields alongside
		// its own action and subscriptions entries.
		params.put("app_code", cacher().getAppCode());
		params.put("tab_id", mTabId);
		params.put("platform", "android");
		String deviceToken = AppCore.getInstance().getAppSettings().getDeviceToken(getActivity());
		params.put("devToken", deviceToken);
		
		super.loadPostData(params);
	}

    @Override
    protected void initSettingsData() {
        super.initSettingsData();
        
        final Tab usedTab = AppCore.getInstance().getCachingManager().findTab(mTabId);
        // When the tab cannot be found, the messages tab settings are used instead; blur is
        // switched on in both cases.
        if (usedTab == null) {
        	mUISettings = AppCore.getInstance().getMessagesTabUISettings();
        }
        mUISettings.setUseBlurEffect(true);
	}

    @Override
    protected int getLayoutId() {
        return R.layout.subscriptions_list;
    }

    @Override
	protected List<WeakReference<View>> getViewsRef() {
    	List<WeakReference<View>> viewsRef = new ArrayList<WeakReference<View>>();
    	viewsRef.add(new WeakReference<View>(saveButton));
		return viewsRef;
	}

	@Override
    protected boolean tryParseData(final String dataToParse) {
        final List<CommonListEntity> parsedList = JsonParser.getSubscriptions(dataToParse);
        // A null parse result keeps the previous listItems, and the method reports success either
        // way.
        if (parsedList != null) {
            listItems = parsedList;
        }
        return true;
    }

    @Override
    public void onBackgroundLoaded(final Bitmap bmp) {
    	root.setBackgroundDrawable(new BitmapDrawable(bmp));
    	// The alpha runs from 0 to 255, so 243 leaves the background about 95% opaque.
    	int alphaTransparency = 243; 
    	root.getBackground().setAlpha(alphaTransparency);
    }

    @Override
    protected void updateControlsWithData(final Activity holdActivity) {
        super.updateControlsWithData(holdActivity);
        if (!isSaving) {
        	plugListView(holdActivity, listItems);  
        } else {
        	ViewUtils.showCustomToast(holdActivity.getApplicationContext(), holdActivity.getString(R.string.successfully_saved));
        	holdActivity.finish();
        }
    }

    private void plugListView(final Activity holdActivity, final List<CommonListEntity> newItems) {
		boolean hasNoData = ApiUtils.hasNotData(newItems);
		if (hasNoData) {
			// Clearing the adapter removes any rows left from an earlier load when the response
			// has no items.
			listView.setAdapter(null);
		} else {
			final Context context = holdActivity.getApplicationContext();
			final SubscriptionAdapter adapter = new SubscriptionAdapter(context,
					ViewUtils.wrapWithItemSettings(newItems, mUISettings), mUISettings);
			listView.setAdapter(adapter);
			// The listener is attached only after the adapter is set, and only when there is data
			// to show.
			initListViewListener();
		}
	}

    private void sendSavedStates() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("[");
    	
		// Writes only selected entries, so ids 3 and 7 give "[3,7]" and no selection gives "[]".
		for (final CommonListEntity entity : listItems) {
			if (entity.isSelected()) {
				// anything beyond the opening bracket means an id was already written
				if (sb.length() > 1) {
					sb.append(",");
				}
				sb.append(entity.getId());
			}
		}
    	sb.append("]");
    	Map<String, String> params = new LinkedHashMap<String, String>();
    	params.put("subscriptions", sb.toString());
        params.put("action", "save");
        // Set before the request so that updateControlsWithData treats the reply as a save result.
        isSaving = true;
        loadPostData(params);
	}
}
