/*
 * Builds an analytics event as a map of string attributes and serializes it to JSON. Subclasses
 * add their own keys to the same map through chained setters that return this.
 */
package com.ralvavan.dp.kioskwidgets.analytics;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ralvavan.dp.kioskwidgets.analytics.AQAnalyticsController.IAQEvents;
import com.google.gson.Gson;

import java.sql.Date;
import java.util.HashMap;
import java.util.Map;

public class AQAnalyticsBaseEvent implements AQAnalyticsController.IAQEvents {

	protected Map<String, String> _attr = new HashMap<>();
	protected long _creationDate = 0;

	public AQAnalyticsBaseEvent() {

		Log.v("test", " >>>>>>>>>> currentTimeMillis : " + new Date(System.currentTimeMillis()).toString() + " elapsedRealtime :  " + new Date(SystemClock.elapsedRealtime()).toString());

		setTimestamp(System.currentTimeMillis());
	}

	@NonNull @Override
	public IAQEvents setType(String strEventType) {
		_attr.put("action_name", strEventType);
		return this;
	}

	@NonNull @Override
	public IAQEvents setAppId(String strAppId) {
		_attr.put("app_id", strAppId);
		return this;
	}

	@NonNull @Override
	public IAQEvents setTimestamp(long lTimestamp) {
		// The number is kept as well as the string so AQSessionEvent can compute a duration from
		// it.
		_creationDate = lTimestamp;
		_attr.put("date_create", "" + lTimestamp);
		return this;
	}

	@NonNull @Override
	public String getJsonEvent() {
		// Produces a flat JSON object such as {"action_name":"Read","date_create":"1500"}, with
		// key order left to the HashMap.
		Gson gson = new Gson();
		String json = gson.toJson(_attr);
		return json;
	}
}
