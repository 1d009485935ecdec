package com.ralvavan.googleanalyticslibrary;

public final class R {
	
	public static final class string {
		public static final int google_analytics_default_tracker_id = 0x7f0a0395;
		
		public static final int store_picture_message = 0x7f0a0078;
        public static final int store_picture_title = 0x7f0a0079;
        public static final int create_calendar_message = 0x7f0a005c;
        public static final int create_calendar_title = 0x7f0a005d;
        public static final int decline = 0x7f0a0062;
        public static final int accept = 0x7f0a0013;
        public static final int app_name = 0x7f0a01d4;
        public static final int common_google_play_services_enable_button = 0x7f0a004b;
        public static final int common_google_play_services_enable_text = 0x7f0a004c;
        public static final int common_google_play_services_enable_title = 0x7f0a004d;
        public static final int common_google_play_services_install_button = 0x7f0a004e;
        public static final int common_google_play_services_install_title = 0x7f0a0050;
        public static final int common_google_play_services_notification_ticker = 0x7f0a0051;
        public static final int common_google_play_services_unknown_issue = 0x7f0a0052;
        public static final int common_google_play_services_unsupported_text = 0x7f0a0053;
        public static final int common_google_play_services_update_button = 0x7f0a0054;
        public static final int common_google_play_services_update_text = 0x7f0a0055;
        public static final int common_google_play_services_update_title = 0x7f0a0056;
        public static final int common_google_play_services_updating_text = 0x7f0a0057;
        public static final int common_open_on_phone = 0x7f0a0059;
	}

    /**
     * R.integer
     */
    public static final class integer {
        public static final int google_play_services_version = 0x7f100020;
    }
	
	public static final class raw {
		public static final int gtm_analytics = 0x7f090000;
	}
	
	public static final class array
    {
        public static final int analytics_dispatcher_classes = 0x7f0c0007;
    }

    /**
     * R.drawable
     */
    public static final class drawable {
        public static final int common_full_open_on_phone = 0x7f0201cc;
    }

    /**
     * R.id
     */
    public static final class id {
        public static final int adjust_height = 0x7f130079;
        public static final int adjust_width = 0x7f13007a;
        public static final int none = 0x7f130037;
    }

    /**
     * R.attr
     */
    public static final class attr {
        public static final int adSize = 0x7f010039;
        public static final int adSizes = 0x7f01003a;
        public static final int adUnitId = 0x7f01003b;
        public static final int circleCrop = 0x7f010156;
        public static final int imageAspectRatio = 0x7f010155;
        public static final int imageAspectRatioAdjust = 0x7f010154;
    }

    public static final class styleable {
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] AdsAttrs = {
                0x7f010039, 0x7f01003a, 0x7f01003b
        };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] LoadingImageView = {
                0x7f010154, 0x7f010155, 0x7f010156
        };
    }

    /**
     * R.color
     */
    public static final class color {
    }

    public static final class style {
        public static final int Theme_IAPTheme = 0x7f0e0163;
    }
}
