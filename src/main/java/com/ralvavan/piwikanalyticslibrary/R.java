package com.ralvavan.piwikanalyticslibrary;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f0a01d4;
        public static final int piwik_analytics_default_domain = 0x7f0a039e;
        public static final int piwik_analytics_default_site_id = 0x7f0a039f;
    }

    public static final class array
    {
        public static final int analytics_dispatcher_classes = 0x7f0c0007;
    }
}
