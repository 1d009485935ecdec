/*
 * An analytics event that stores a screen size as "widthxheight", so Point(1080, 1920) becomes
 * "1080x1920".
 */
package com.ralvavan.dp.kioskwidgets.analytics;

import android.graphics.Point;
import android.support.annotation.NonNull;

public class AQResolution extends AQAnalyticsBaseEvent {

	@NonNull
	public AQResolution setResolution(Point resolution) {
		_attr.put("resolution_used", resolution.x + "x" + resolution.y );
		return this;
	}
}
