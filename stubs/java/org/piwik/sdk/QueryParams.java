/*
 * Stand-in for the Piwik Android SDK (org.piwik.sdk), which no registry serves: the tracking parameters the
 * application sets, named as in the Piwik HTTP tracking API.
 */
package org.piwik.sdk;

public final class QueryParams {

    public static final String URL_PATH = "url";
    public static final String ACTION_NAME = "action_name";
    public static final String EVENT_CATEGORY = "e_c";
    public static final String EVENT_ACTION = "e_a";
    public static final String EVENT_NAME = "e_n";
    public static final String USER_ID = "uid";
    public static final String SITE_ID = "idsite";
    public static final String RECORD = "rec";

    private QueryParams() {
    }
}
