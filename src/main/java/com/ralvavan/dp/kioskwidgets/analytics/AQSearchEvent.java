/*
 * An analytics event recording the search terms and whether the search returned results, with the
 * latter stored as "true" or "false".
 */
package com.ralvavan.dp.kioskwidgets.analytics;

import android.support.annotation.NonNull;

public class AQSearchEvent extends AQAnalyticsBaseEvent {

	@NonNull
	public AQSearchEvent setSearchTerms(String strSearchTerms) {
		_attr.put("search", strSearchTerms);
		return this;
	}

	@NonNull
	public AQSearchEvent setSearchHasResult(boolean bhasResult) {
		_attr.put("has_result", "" + bhasResult);
		return this;
	}

}
