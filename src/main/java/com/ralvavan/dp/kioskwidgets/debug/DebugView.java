/*
 * Builds the debug panel as a LinearLayout by inflating a layout resource into itself, then caches
 * the checkbox, four buttons and monitoring frame and hides that frame. Getters hand these widgets
 * to the controller, which attaches listeners and state. Inflation must come before binding,
 * because findViewById only searches children already added.
 */
package com.ralvavan.dp.kioskwidgets.debug;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.kiosk.R;

public class DebugView extends LinearLayout {

	private CheckBox _toggleMonitoring = null;
	private Button _wipeDatabase = null;
	private Button _showRepport = null;
	private Button _sendDeviceId = null;
	private Button _crashApplication = null;

	private FrameLayout _monitoringLayout = null;

	public DebugView(Context context) {
		super(context);
		init();
	}

	private void inflateView() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true adds the inflated views as children of this layout, which is what lets
		// bindWidgets find them on this view.
		inflater.inflate(R.layout.afdpkw_debug_layout, this, true);
	}

	private void bindWidgets() {
		_toggleMonitoring = (CheckBox) findViewById(R.id.debug_popup_toggle_monitoring);
		_wipeDatabase = (Button) findViewById(R.id.debug_popup_wide_database);
		_showRepport = (Button) findViewById(R.id.debug_popup_show_report);
		_sendDeviceId = (Button) findViewById(R.id.debug_popup_send_device_id);
		_crashApplication = (Button) findViewById(R.id.debug_generate_crash);
		_monitoringLayout = (FrameLayout)findViewById(R.id.debug_monitoring_layout);
	}

	private void init() {
		inflateView();
		bindWidgets();

		adjust();
	}

	private void adjust(){
		// GONE hides the monitoring frame and also removes it from layout, so it takes no space.
		_monitoringLayout.setVisibility(View.GONE);
	}

	public Button getWipeDataBaseButton() {
		return _wipeDatabase;
	}

	public Button getShowRepportButton() {
		return _showRepport;
	}

	public Button getSendDeviceIdButton() {
		return _sendDeviceId;
	}

	public CheckBox getMonitoringCheckBox() {
		return _toggleMonitoring;
	}

	public Button getCrashApplicationButton() {
		return _crashApplication;
	}
}
