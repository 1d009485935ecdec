package com.ralvavan.dp.kioskwidgets.kiosk;

import android.content.Context;

import java.io.File;

/**
 * Where the kiosk keeps the issues on the device.
 */
public class KioskConstants {

    /** Folder of the issues in the application files */
    public static final String ISSUES_FOLDER = "issues";

    private KioskConstants() {
    }

    /**
     * @return the path of the issue folder {@code id} in the application files
     */
    public static String buildIssueFilePath(Context context, String id) {
        return new File(new File(context.getFilesDir(), ISSUES_FOLDER), id).getAbsolutePath();
    }

    /**
     * @return the path of the issue folder {@code id} as the legacy kiosk stored it (external files)
     */
    public static String buildLegacyIssueFilePath(Context context, String id) {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        return new File(root, id).getAbsolutePath();
    }
}
