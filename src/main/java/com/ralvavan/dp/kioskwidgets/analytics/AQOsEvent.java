/*
 * An analytics event that records "Android" plus the platform release string under "os_used".
 */
package com.ralvavan.dp.kioskwidgets.analytics;

import android.os.Build;
import android.support.annotation.NonNull;

public class AQOsEvent extends AQAnalyticsBaseEvent {

	@NonNull
	public AQOsEvent setOsVersion() {
		_attr.put("os_used", "Android " + Build.VERSION.RELEASE);
		return this;
	}
}
