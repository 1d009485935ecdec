/*
 * Settings row built from settings_item_view with the legal label. A click anywhere on the row
 * starts WebViewActivity, passing the afsmt_legals_url string under ARG_URL.
 */
package com.ralvavan.afdptemplatemodule.settings.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.afdptemplatemodule.R;
import com.ralvavan.afdptemplatemodule.webview.WebViewActivity;

/**
 * Settings section that opens the legal notice (afsmt_legals_url) in the web page activity
 */
public class LegalView extends FrameLayout implements View.OnClickListener {

    public LegalView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.settings_item_view, this, true);
        ((TextView) findViewById(R.id.settings_item_label)).setText(R.string.settings_legal_label);
        // The listener is set on the whole frame, so the full row reacts to clicks, not just the
        // label.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra(WebViewActivity.ARG_URL, getResources().getString(R.string.afsmt_legals_url));
        getContext().startActivity(intent);
    }
}
