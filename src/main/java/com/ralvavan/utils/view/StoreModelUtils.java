/*
 * Chooses a model's display height from its "heights" map, keyed "1", "5" and "7" for phone,
 * phablet and tablet. The device class comes from comparing smallestScreenWidthDp against two
 * integer resources. Widths below the small limit count as phone, widths below the normal limit
 * count as phablet, and anything else counts as tablet. parseHeights picks a preference order for
 * that class, and getBestHeight walks the order. The three is* predicates use the same two
 * thresholds.
 */
package com.ralvavan.utils.view;

import android.content.Context;

import com.ralvavan.framework.R;
import com.ralvavan.framework.utils.view.NumberUtils;
import com.ralvavan.utils.CollectionsUtils;

import java.util.HashMap;
import java.util.Map;

public class StoreModelUtils {
    public static final String CC_PHONE    = "1";
    public static final String CC_PHABLET  = "5";
    public static final String CC_TABLET   = "7";

    public static int parseHeights(Context context, Map<String, Object> modelMap) {
        int smallestScreenWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;

        HashMap<String, Object> heightMap = CollectionsUtils.optHashMapFromMap(modelMap, "heights", new HashMap<String, Object>());
        // Returns 0 when no heights are given, which is the same result as when none of the keys
        // yields a usable value.
        if (heightMap == null || heightMap.isEmpty()) {
            return 0;
        }

        // Smallest screen = smartphone
        if (smallestScreenWidthDp < context.getResources().getInteger(R.integer.screen_small_maxwidth_dp)) {
            return getBestHeight(heightMap, new String[] { CC_PHONE, CC_PHABLET, CC_TABLET });
        }
        // Smallest screen = phablet
        else if (smallestScreenWidthDp < context.getResources().getInteger(R.integer.screen_normal_maxwidth_dp)) {
            // On a phablet the order is 5, then 1, then 7. So a map holding only "7" still gives
            // the tablet height.
            return getBestHeight(heightMap, new String[] { CC_PHABLET, CC_PHONE, CC_TABLET });
        }
        // Smallest screen = tablet
        else {
            return getBestHeight(heightMap, new String[] { CC_TABLET, CC_PHABLET, CC_PHONE });
        }
    }

    /**
     * Returns the first key in orderList whose converted value is 0 or more, skipping keys that
     * are absent or convert below zero. For example, with the tablet order and a map holding only
     * "5", the loop skips "7" and returns the "5" value. If no key qualifies, it returns 0.
     */
    private static int getBestHeight(HashMap<String, Object> heightMap, String[] orderList) {
        for (String order : orderList) {
            String valueS = CollectionsUtils.optStringFromMap(heightMap, order, null);
            int value = NumberUtils.convertStringToInt(valueS);
            if (value > -1) {
                return value;
            }
        }
        return 0;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= context.getResources().getInteger(R.integer.screen_normal_maxwidth_dp);
    }

    public static boolean isPhablet(Context context) {
        // Is true only when the width lies between the two thresholds: at or above the small limit
        // and below the normal limit.
        return !isSmartphone(context) && context.getResources().getConfiguration().smallestScreenWidthDp < context.getResources().getInteger(R.integer.screen_normal_maxwidth_dp);
    }

    public static boolean isSmartphone(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < context.getResources().getInteger(R.integer.screen_small_maxwidth_dp);
    }
}
