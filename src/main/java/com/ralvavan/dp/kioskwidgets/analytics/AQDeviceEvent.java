/*
 * An analytics event that adds the device name under the key "device_used".
 */
package com.ralvavan.dp.kioskwidgets.analytics;

import android.support.annotation.NonNull;

public class AQDeviceEvent extends AQAnalyticsBaseEvent {

	@NonNull
	public AQDeviceEvent setDeviceName(String deviceName) {
		_attr.put("device_used", deviceName);

		return this;
	}


}
