package com.ralvavan.utils;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Web helpers.
 */
public class WebUtils {

    /** @return whether the text is an e-mail address */
    public static boolean validateEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
