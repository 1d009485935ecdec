package com.ralvavan.utils;

import android.text.TextUtils;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * @return the first of the values that is neither null nor empty, or null
     */
    public static String firstNonNullOrEmpty(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /** @return whether the text is "true" or "false", in any case */
    public static boolean isBoolean(String value) {
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
    }

    /** @return whether the text is a decimal integer that fits an int */
    public static boolean isInteger(String value) {
        if (value == null) {
            return false;
        }
        try {
            Integer.parseInt(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** @return whether the text is a decimal number */
    public static boolean isFloat(String value) {
        if (value == null || !value.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[fF]?")) {
            return false;
        }
        return true;
    }

    /**
     * @return the string values of the objects separated by the separator (null objects as "null")
     */
    public static String join(Object[] objects, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < objects.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(objects[i]);
        }
        return builder.toString();
    }
}
