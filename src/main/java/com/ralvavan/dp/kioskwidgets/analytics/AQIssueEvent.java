/*
 * An analytics event carrying an issue id and whether the issue is free, with the flag stored as
 * "true" or "false".
 */
package com.ralvavan.dp.kioskwidgets.analytics;

import android.support.annotation.NonNull;

public class AQIssueEvent extends AQAnalyticsBaseEvent {

	@NonNull
	public AQIssueEvent setIssueId(String strIssueId) {
		_attr.put("issue_id", strIssueId);
		return this;
	}

	@NonNull
	public AQIssueEvent setIssueFree(boolean bIsIssueFree) {
		_attr.put("is_free", "" + bIsIssueFree);
		return this;
	}


}
