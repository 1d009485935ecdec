/*
 * Hosts the push settings screen. onCreate locks smartphones to portrait and adds a
 * NextGenPushSettingsFragment to the inherited content view under a fixed tag.
 */
package com.ralvavan.afdptemplatenextgen.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.ralvavan.afdptemplatenextgen.R;
import com.ralvavan.afdptemplatenextgen.push.NextGenPushSettingsFragment;
import com.ralvavan.storekit.activity.StoreKitCollapsableActivity;
import com.ralvavan.utils.view.StoreModelUtils;

/**
 * Activity to display push settings.
 */
public class NextGenPushSettingsActivity extends StoreKitCollapsableActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (StoreModelUtils.isSmartphone(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The fragment is looked up by tag first, so after recreation the instance restored by the
        // fragment manager is reused instead of a second one being added.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("libraryIssueFragmentTag");

        if (fragment == null) {
            fragment = NextGenPushSettingsFragment.newInstance();
            ft
                    .add(R.id.storekit_activity_content_view, fragment, "libraryIssueFragmentTag")
                    .commit();
        }
    }
}
