package com.ralvavan.afdptemplatemodule.settings;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;

import com.ralvavan.afdptemplatemodule.R;
import com.ralvavan.afdptemplatemodule.utils.KioskParams;
import com.ralvavan.storekit.activity.StoreKitCollapsableActivity;
import com.ralvavan.utils.view.StoreModelUtils;

import java.util.ArrayList;

public class SettingsActivity extends StoreKitCollapsableActivity {

    public final static String EXTRA_ACTIVITY_TITLE = "EXTRA_ACTIVITY_TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (StoreModelUtils.isSmartphone(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent intent = getIntent();

        if (intent != null) {
            final String title = intent.getStringExtra(EXTRA_ACTIVITY_TITLE);
            if (!TextUtils.isEmpty(title)) {
                setTitle(title);
            }
        }

        LayoutInflater.from(this).inflate(R.layout.activity_settings, getContainer(), true);

        addFragment();
    }

    protected void addFragment() {

        // Create new fragment and transaction
        final SettingsFragment settingFragment = createSettingFragment();

        Bundle settingBundle = new Bundle();
        settingBundle.putStringArrayList(SettingsFragment.SETTINGS_ARGS_NAME, getOrderedViewList());

        settingFragment.setArguments(settingBundle);

        // Get the FragmentManager and start a transaction.
        FragmentManager fragmentManager = getSupportFragmentManager();
        try {
            // Add the fragment
            fragmentManager.beginTransaction().replace(R.id.container, settingFragment).commit();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * this method should be override to return the class or subclass of inheriting settingsFragment. Display type of view and
     * order of display are manage in getOrderedViewList method.
     *
     * @return the fragment displaying the settings
     */
    protected SettingsFragment createSettingFragment() {
        return new SettingsFragment();
    }

    /**
     * Order of this list will be the display order of each section
     *
     * @return the ordered list of section keys
     */
    public ArrayList<String> getOrderedViewList() {
        ArrayList<String> views = new ArrayList<String>();

        // Analytics
        if (KioskParams.isAnalyticsSettingsViewEnable(this)) {
            views.add(SettingsFragment.SETTINGS_ANALYTICS);
        }

        // Push
        if (KioskParams.isPushEnabled(this)) {
            views.add(SettingsFragment.SETTINGS_PUSH);
        }

        // Restore
        if (KioskParams.isRestoreEnable(this)) {
            views.add(SettingsFragment.SETTINGS_RESTORE);
        }

        // About
        views.add(SettingsFragment.SETTINGS_ABOUT);

        // licences
        views.add(SettingsFragment.SETTINGS_LICENCES);

        // Legal
        views.add(SettingsFragment.SETTINGS_LEGAL);

        return views;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (upIntent != null && NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                                    // Add all of this activity's parents to the back stack
                                    .addNextIntentWithParentStack(upIntent)
                                            // Navigate up to the closest parent
                                    .startActivities();
                } else if (upIntent != null) {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                } else {
                    onBackPressed();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

}
