/*
 * Replaces the push-by-title entry of the shared settings screen with a single labelled row that
 * opens NextGenPushSettingsActivity when tapped.
 */
package com.ralvavan.afdptemplatenextgen.settings;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralvavan.afdptemplatemodule.settings.SettingsFragment;
import com.ralvavan.afdptemplatenextgen.R;
import com.ralvavan.afdptemplatenextgen.activities.NextGenPushSettingsActivity;

/**
 * Settings of the NextGen front end: the notifications by title open their own screen
 */
public class NextGenSettingsFragment extends SettingsFragment {

    @Override
    protected View getPushByTitleSettingsView() {
        // Inflated against _settingsContainer with attach false, so the container's layout
        // parameters apply while the caller stays the one that adds the row.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.settings_item_view, _settingsContainer, false);
        ((TextView) view.findViewById(R.id.settings_item_label)).setText(R.string.settings_push_by_title_label);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new activity; this fragment's own screen does not change.
                startActivity(new Intent(getActivity(), NextGenPushSettingsActivity.class));
            }
        });
        return view;
    }
}
