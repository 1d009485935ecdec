/*
 * Binds two switches once the layout is inflated. The push switch starts from the KioskKit
 * subscription state. Toggling it turns textual push on or off through the home kiosk controller
 * and enables or disables the download switch. The download switch starts from PushReceiver's
 * stored permission and writes any change back through PushReceiver. setIsAutomaticDownloadEnabled
 * shows or hides the download switch and aligns its enabled state with the push switch.
 */
package com.ralvavan.afdptemplatemodule.settings.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ralvavan.afdptemplatemodule.ModuleKioskApplication;
import com.ralvavan.afdptemplatemodule.R;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.push.PushReceiver;

/**
 * Settings section of the notifications of the application (settings_push_view): notifications on or off,
 * and the download of the new issues in background.
 */
public class PushSettingsView extends LinearLayout {

    protected SwitchCompat _pushSwitch;
    protected SwitchCompat _automaticDownloadSwitch;

    public PushSettingsView(Context context) {
        super(context);
    }

    public PushSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor preview no controller is available, so the switches are not bound.
        if (isInEditMode()) {
            return;
        }

        _pushSwitch = (SwitchCompat) findViewById(R.id.push_switch);
        _automaticDownloadSwitch = (SwitchCompat) findViewById(R.id.push_automatic_download_switch);

        // Each switch is checked before its listener is attached, so the initial values trigger
        // neither the push activation nor the download write.
        _pushSwitch.setChecked(KioskKitController.getInstance(getContext()).isSubscribedToNotifications());
        _pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ModuleKioskApplication.getInstance().getStoreKitControllerFactory().getHomeKioskController().activateTextualPush(isChecked);
                // With push off, the download switch is disabled but keeps its checked value.
                _automaticDownloadSwitch.setEnabled(isChecked);
            }
        });

        _automaticDownloadSwitch.setChecked(PushReceiver.isDownloadInBackgroundAllowed(getContext()));
        _automaticDownloadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The value stored here is what isDownloadInBackgroundAllowed reads back the next
                // time the view is inflated.
                PushReceiver.allowDownloadInBackground(getContext().getApplicationContext(), isChecked);
            }
        });
    }

    /**
     * Shows or hides the switch of the download in background
     *
     * @param enabled true to show it
     */
    public void setIsAutomaticDownloadEnabled(boolean enabled) {
        _automaticDownloadSwitch.setVisibility(enabled ? View.VISIBLE : View.GONE);
        // Must run after onFinishInflate, which sets both switches. For example, with push off the
        // download switch is shown but disabled.
        _automaticDownloadSwitch.setEnabled(_pushSwitch.isChecked());
    }
}
