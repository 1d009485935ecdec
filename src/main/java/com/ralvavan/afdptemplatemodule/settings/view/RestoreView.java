/*
 * Settings row built from settings_item_view with the restore label. Each click opens a new
 * RestoreDialog on the view's context.
 */
package com.ralvavan.afdptemplatemodule.settings.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.afdptemplatemodule.R;
import com.ralvavan.storekit.view.restore.RestoreDialog;

/**
 * Settings section that restores the purchases of the store account
 */
public class RestoreView extends FrameLayout implements View.OnClickListener {

    public RestoreView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.settings_item_view, this, true);
        ((TextView) findViewById(R.id.settings_item_label)).setText(R.string.settings_restore_label);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A new dialog is created on every click, with the view's context.
        new RestoreDialog(getContext()).show();
    }
}
