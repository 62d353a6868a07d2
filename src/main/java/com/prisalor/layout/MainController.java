/*
 * Launcher activity that starts a message sync on each creation. On first creation only, it adds a
 * SubscriptionListFragment for the messages tab, passing the tab id in the fragment's arguments.
 */
package com.prisalor.layout;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.prisalor.common.fragments.CommonListFragment;
import com.prisalor.messages.MessageHandler;
import com.prisalor.messages.SubscriptionListFragment;

/**
 * The launcher: syncs the messages and shows the messages tab.
 */
public class MainController extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, including re-creation after a configuration change.
        MessageHandler.getInstance(getApplicationContext()).syncMessages(null);

        // With saved state, the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString(CommonListFragment.TAB_ID, getString(R.string.messages_tab_id));
            Fragment fragment = new SubscriptionListFragment();
            fragment.setArguments(arguments);
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
