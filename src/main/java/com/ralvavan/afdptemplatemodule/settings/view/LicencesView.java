/*
 * Settings row built from settings_item_view with the licences label. Each click inflates
 * licences_content_view anew and shows it in a popup that is as wide as the screen and as tall as
 * its content.
 */
package com.ralvavan.afdptemplatemodule.settings.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.afdptemplatemodule.R;
import com.ralvavan.afdptemplatemodule.settings.SettingPopupUtils;

/**
 * Settings section that shows the licences of the libraries the application uses
 */
public class LicencesView extends FrameLayout implements View.OnClickListener {

    public LicencesView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.settings_item_view, this, true);
        ((TextView) findViewById(R.id.settings_item_label)).setText(R.string.settings_licences_label);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A fresh view with no parent is inflated on every click, so the popup helper never has to
        // detach it from an earlier dialog.
        View content = LayoutInflater.from(getContext()).inflate(R.layout.licences_content_view, null);
        SettingPopupUtils.createDialogFragment(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
