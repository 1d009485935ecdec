/*
 * Connects a debug panel's widgets to its model and carries out the panel's actions. onResume
 * registers this controller as click and checked-change listener on the view's widgets and copies
 * model state into them. Clicks are routed by widget ID to open a reporting screen, share the
 * device id by Gmail, or throw a runtime exception. Model callbacks flow back the other way: a
 * monitoring change is written to default shared preferences under "pref_request_monitor", and a
 * database change enables or disables the wipe button. The activity is held only weakly, so each
 * action that needs it first checks that it still exists and does nothing otherwise.
 */
package com.ralvavan.dp.kioskwidgets.debug;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;

import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.share.DefaultShare;
import com.ralvavan.utils.share.ShareServiceFactory;

import java.lang.ref.WeakReference;

public class DebugController implements DebugViewModelListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    private static final String DEBUG_GENERATED_CRASH_MESSAGE = "Crash generated from debug activity";

    DebugViewModel _debugPopupViewModel;
    DebugView _debugPopupView;

    /**
     * Held weakly so the controller does not keep the activity reachable; every use fetches it and
     * skips the work when it has been collected.
     */
    WeakReference<Activity> _activity;

    DebugControllerHelper _debugControllerHelper;

    public DebugController(DebugViewModel model, DebugView view, Activity activity,
            DebugControllerHelper debugControllerHelper) {
        super();
        _debugPopupViewModel = model;
        _debugPopupView = view;
        _activity = new WeakReference<Activity>(activity);

        // Model changes reach this controller from here on; the callbacks that do work need only
        // the view and the activity, which are already set.
        _debugPopupViewModel.setModelListener(this);

        _debugControllerHelper = debugControllerHelper;

    }

    public DebugView getView() {
        return _debugPopupView;
    }

    @Override
    public void onClick(View v) {
        // Matching is by ID against the view's own widgets, so a view whose ID matches none of the
        // three buttons is ignored.
        if (v.getId() == _debugPopupView.getShowRepportButton().getId()) {
            showReport();
        } else if (v.getId() == _debugPopupView.getSendDeviceIdButton().getId()) {
            sendDeviceId();
        } else if(v.getId() == _debugPopupView.getCrashApplicationButton().getId()) {
            crashApplication();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == _debugPopupView.getMonitoringCheckBox().getId()) {
        }
    }

    public void wipeDataBase() {

    }

    public void showReport() {
        Activity a = _activity.get();
        if (a != null) {
            // The target class comes from the helper; FLAG_ACTIVITY_CLEAR_TOP reuses an instance
            // already in the task and closes activities above it, instead of stacking another
            // copy.
            Intent showRepport = new Intent(a, _debugControllerHelper.getReportingActivityClass());
            showRepport.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            a.startActivity(showRepport);
        }
    }

    public void toggleMonitoring(boolean activate) {
        _debugPopupViewModel.setMonitor(activate);
    }

    public void sendDeviceId() {
        Activity a = _activity.get();
        if (a != null) {
            DefaultShare defaultShare = new DefaultShare(a);
            // Only the Gmail service is added to the share helper before posting.
            defaultShare.addShareService(ShareServiceFactory.ShareServiceEnum.GMAIL);

            // The placeholder stays when the package lookup throws or when the manifest gives no
            // label resource (labelRes of 0).
            String label = "unknow";
            try {
                PackageManager pm = a.getPackageManager();
                Resources appR = a.getResources();
                ApplicationInfo info = pm.getApplicationInfo(a.getPackageName(), 0);
                if (info.labelRes != 0) {
                    label = appR.getString(info.labelRes);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String id = DeviceUtils.getOpenUDID(a);

            String content = "<strong>Device id</strong> : " + id;
            String subject = "Reporting  from " + label;

            // Html.fromHtml turns the strong tag into a bold span, so the body reads "Device id :
            // <id>" with the heading in bold; the last three arguments are passed as null.
            defaultShare.post(Html.fromHtml(content), subject, null, null, null);
        }
    }

    private void crashApplication() {

        // Nothing in onClick catches this, so it propagates out of the click handler on the thread
        // that delivered the click.
        throw new RuntimeException(DEBUG_GENERATED_CRASH_MESSAGE);
    }

    @Override
    public void onMonitoringChanged(DebugViewModel model) {
        Activity a = _activity.get();
        if (a != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(a);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("pref_request_monitor", model.isActivated());

            // commit writes synchronously and blocks until the value is stored.
            editor.commit();
        }
    }

    @Override
    public void onHasDatabaseChanged(DebugViewModel model) {
        // The wipe button is enabled only while the model reports a database.
        _debugPopupView.getWipeDataBaseButton().setEnabled(model.hasDatabase());
    }

    @Override
    public void onCanViewReportChanged(DebugViewModel model) {

    }

    @Override
    public void onCanSendDeviceId(DebugViewModel model) {

    }

    /**
     * Listeners are rebound and widgets resynchronised on every resume, so model changes made
     * while paused show up in the panel.
     */
    public void onResume() {
        bindListener();
        synchro();
    }

    public void synchro() {
        // Listeners are bound before this in onResume, so setChecked here also fires
        // onCheckedChanged whenever the checked state actually changes.
        _debugPopupView.getMonitoringCheckBox().setChecked(_debugPopupViewModel.isActivated());
        _debugPopupView.getWipeDataBaseButton().setEnabled(_debugPopupViewModel.hasDatabase());
    }

    private void bindListener() {
        _debugPopupView.getShowRepportButton().setOnClickListener(this);
        _debugPopupView.getSendDeviceIdButton().setOnClickListener(this);
        _debugPopupView.getMonitoringCheckBox().setOnCheckedChangeListener(this);
        _debugPopupView.getCrashApplicationButton().setOnClickListener(this);
    }
}
