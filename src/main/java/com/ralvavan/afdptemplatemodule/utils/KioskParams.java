/*
 * Static accessors that read kiosk display and feature settings from the app's Android resources
 * through the given Context, with a few values fixed in code. Nothing is cached, so each call
 * reflects the resources and configuration current at that moment. Colour accessors supply the
 * filters that the matching drawable accessors apply.
 */
package com.ralvavan.afdptemplatemodule.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.ralvavan.afdptemplatemodule.R;

public class KioskParams {

    /**
     * Always false, whatever the context.
     */
    public static boolean isIssueViewCoverVertical(Context context) {
        return false;
    }

    /**
     * Returns a new transparent drawable on each call, so the clipping tab shows no visible icon.
     */
    public static Drawable getActionBarTabIconClipping(Context context) {
        return new ColorDrawable(Color.TRANSPARENT);
    }

    public static Drawable getClippingItemCheckedIcon(Context context) {
        Drawable clippingItemCheckedIcon = context.getResources().getDrawable(R.drawable.afdpkw_clipping_item_checked_selector);
        // MULTIPLY darkens the selector's pixels by the colour resource from
        // getClippingItemCheckedIconColorFilter.
        clippingItemCheckedIcon.setColorFilter(getClippingItemCheckedIconColorFilter(context), PorterDuff.Mode.MULTIPLY);
        return clippingItemCheckedIcon;
    }

    public static int getClippingItemCheckedIconColorFilter(Context context) {
        return context.getResources().getColor(R.color.clipping_item_cheked_icon_colorfilter);
    }

    public static Drawable getClippingItemBackground(Context context) {
        Drawable clippingItemBackground = context.getResources().getDrawable(R.drawable.afdpkw_clipping_item_bacground_selector);
        // SRC_ATOP tints only where the drawable already has pixels, using the half-transparent
        // colour below.
        clippingItemBackground.setColorFilter(getClippingItemBackgroundColorFilter(context), PorterDuff.Mode.SRC_ATOP);
        return clippingItemBackground;
    }

    public static int getClippingItemBackgroundColorFilter(Context context) {
        int color = context.getResources().getColor(R.color.clipping_item_background_colorfilter);
        // Keeps the resource's RGB but forces alpha to 127, about half opacity. For example, a
        // resource colour of 0xFF336699 becomes 0x7F336699.
        return Color.argb(127, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static boolean isPushEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.app_is_push_enable);
    }

    public static boolean isPushSettingsByTitleEnabled(Context context) {
        // Per-title push settings require the global push flag as well. If app_is_push_enable is
        // false, this returns false whatever the per-title flag says.
        return context.getResources().getBoolean(R.bool.app_is_push_enable) && context.getResources().getBoolean(R.bool.afsmt_is_push_settings_by_title_enable);
    }

    public static boolean isNavigationClippingTabEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.reader_clipping_enable);
    }

    public static boolean isReaderZoomEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.reader_zoom_enable);
    }

    public static boolean isLandscape(Context context) {
        // Reads the current configuration, so the result follows rotation. Any orientation other
        // than landscape, including undefined, gives false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isRestoreEnable(Context context) {
        return context.getResources().getBoolean(R.bool.app_is_restore_enable);
    }

    public static boolean isLoginForced(Context context) {
        return context.getResources().getBoolean(R.bool.app_is_login_forced);
    }

    public static boolean canSkipLogin(Context context) {
        return context.getResources().getBoolean(R.bool.app_skip_force_login_enable);
    }

    public static boolean doesAppContainStoreModel(Context context) {
        return context.getResources().getBoolean(R.bool.app_contain_storemodel);
    }

    public static boolean isPaletteEnable(Context context) {
        return context.getResources().getBoolean(R.bool.app_is_palette_enable);
    }

    public static boolean isAccountEnable(Context context) {
        return context.getResources().getBoolean(R.bool.afsmt_account_enable);
    }

    public static boolean isSearchEnable(Context context) {
        return context.getResources().getBoolean(R.bool.activate_search);
    }

    public static boolean isReaderFitInBestLayoutEnable(Context context) {
        return context.getResources().getBoolean(R.bool.reader_fit_in_best_layout);
    }

    public static boolean isPlaceholderBackgroundEnable(Context context) {
        return context.getResources().getBoolean(R.bool.placeholder_background_enable);
    }

    public static boolean isPurchaseConsumable(Context context) {
        return context.getResources().getBoolean(R.bool.app_consumable_purchase_enable);
    }

    public static boolean isAnalyticsEnable(Context context) {
        // Returns the default value resource for the analytics option. No saved user choice is
        // consulted here.
        return context.getResources().getBoolean(R.bool.app_analytics_option_enable_default_value);
    }

    public static boolean isAnalyticsSettingsViewEnable(Context context) {
        return context.getResources().getBoolean(R.bool.app_analytics_settings_view_enable);
    }

    public static boolean isAnalyticsPopupViewEnable(Context context) {
        return context.getResources().getBoolean(R.bool.app_analytics_popup_view_enable);
    }

    public static boolean canResetPasswordByURL(Context context) {
        // Reset by URL is available only when the URL string resource is non-empty. An empty
        // string gives false.
        return !TextUtils.isEmpty(context.getString(R.string.afsmt_forgot_password_url));
    }

    public static int getResetPasswordMode(Context context) {
        // The integer is returned as stored. Its meaning is interpreted by callers, not here.
        return context.getResources().getInteger(R.integer.afsmt_forgot_password_mode);
    }

    public static String getReaderGuiPath(Context context) {
        return context.getResources().getString(R.string.afsmt_reader_gui_path);
    }
}
