/*
 * A session event whose end timestamp also sets its duration as end minus creation time, so ending
 * at 4500 after creation at 1000 gives "3500".
 */
package com.ralvavan.dp.kioskwidgets.analytics;

import android.support.annotation.NonNull;

public class AQSessionEvent extends AQAnalyticsBaseEvent {

	@NonNull
	public AQSessionEvent setEndTimestamp(long lTimestamp) {
		_attr.put("date_end", "" + lTimestamp);
		_attr.put("duration", "" + (lTimestamp - _creationDate));
		return this;
	}

}
