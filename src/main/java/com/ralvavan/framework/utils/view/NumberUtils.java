package com.ralvavan.framework.utils.view;

import android.text.TextUtils;

/**
 * Number parsing helpers.
 */
public class NumberUtils {

    /**
     * @return the integer the string holds, or -1 when it is empty or not an integer
     */
    public static int convertStringToInt(String value) {
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
