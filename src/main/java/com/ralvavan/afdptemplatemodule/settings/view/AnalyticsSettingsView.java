/*
 * The constructor inflates the section and reads the stored analytics choice, using the
 * KioskParams value while none is stored. It writes that value back, which makes
 * isAnalyticsOptionInitialized true, and applies it to the analytics controller. Only then does it
 * set the switch and attach the listener. Each later toggle stores the new value and applies it to
 * the controller.
 */
package com.ralvavan.afdptemplatemodule.settings.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.ralvavan.afdptemplatemodule.ModuleKioskApplication;
import com.ralvavan.afdptemplatemodule.ModuleSharedPrefManager;
import com.ralvavan.afdptemplatemodule.R;
import com.ralvavan.afdptemplatemodule.utils.KioskParams;

/**
 * Settings section (and first-start popup) where the user accepts or refuses the analytics
 */
public class AnalyticsSettingsView extends FrameLayout implements CompoundButton.OnCheckedChangeListener {

    protected SwitchCompat _analyticsSwitch;
    protected ModuleSharedPrefManager _sharedPrefManager;

    public AnalyticsSettingsView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.settings_analytics_view, this, true);
        _analyticsSwitch = (SwitchCompat) findViewById(R.id.analytics_switch);

        _sharedPrefManager = ModuleKioskApplication.getInstance().getKioskControllerFactory().getSharePreferenceController();
        // The KioskParams default counts only while no choice is stored under the analytics key.
        boolean enabled = _sharedPrefManager.isAnalyticsOptionEnabled(KioskParams.isAnalyticsEnable(context));
        // The user has now seen the option: its current value is the choice
        _sharedPrefManager.setAnalyticsOptionEnabled(enabled);
        ModuleKioskApplication.getInstance().getKioskControllerFactory().getAnalyticsController().setEnabled(enabled);

        // The switch is checked before the listener is attached, so setting its initial state does
        // not call onCheckedChanged.
        _analyticsSwitch.setChecked(enabled);
        _analyticsSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The stored choice and the analytics controller are updated together, so they keep the
        // same value.
        _sharedPrefManager.setAnalyticsOptionEnabled(isChecked);
        ModuleKioskApplication.getInstance().getKioskControllerFactory().getAnalyticsController().setEnabled(isChecked);
    }
}
