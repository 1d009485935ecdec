package com.ralvavan.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * Simple alert dialogs: a message with one button, or a question with a positive and a negative button.
 */
public class DialogUtils {

    /**
     * Answer of a question dialog.
     */
    public interface SimpleQuestionListener {
        /** @param response true for the positive button, false for the negative one */
        void dialogResponse(boolean response, Object userInfo);

        /** The dialog was dismissed with neither button. */
        void dialogCancelled(Object userInfo);
    }

    /**
     * Show a message with an OK button.
     * @param iconRes the icon, 0 or -1 for none
     */
    public static AlertDialog showSimpleDialog(Context context, int iconRes, String title, String message,
                                               @Nullable DialogInterface.OnClickListener okListener) {
        return showSimpleDialog(context, 0, iconRes, title, message, okListener);
    }

    /**
     * Show a message with an OK button.
     * @param themeRes the dialog theme, 0 for the default one
     * @param iconRes the icon, 0 or -1 for none
     */
    public static AlertDialog showSimpleDialog(Context context, int themeRes, int iconRes, String title, String message,
                                               @Nullable DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = newBuilder(context, themeRes, iconRes, title, message);
        builder.setPositiveButton(android.R.string.ok, okListener);
        return builder.show();
    }

    /**
     * Ask a question with a positive and an optional negative button.
     */
    public static AlertDialog showSimpleQuestionDial(Context context, int iconRes, String title, String message,
                                                     String positiveText, @Nullable String negativeText,
                                                     @Nullable SimpleQuestionListener listener) {
        return showSimpleQuestionDial(context, 0, iconRes, title, message, positiveText, negativeText, listener, null);
    }

    /**
     * Ask a question with a positive and an optional negative button; the listener gets the answer and the userInfo.
     * @param themeRes the dialog theme, 0 for the default one
     * @param iconRes the icon, 0 or -1 for none
     */
    public static AlertDialog showSimpleQuestionDial(Context context, int themeRes, int iconRes, String title, String message,
                                                     String positiveText, @Nullable String negativeText,
                                                     @Nullable final SimpleQuestionListener listener, @Nullable final Object userInfo) {
        AlertDialog.Builder builder = newBuilder(context, themeRes, iconRes, title, message);
        final boolean[] answered = new boolean[1];
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                answered[0] = true;
                if (listener != null) {
                    listener.dialogResponse(true, userInfo);
                }
            }
        });
        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    answered[0] = true;
                    if (listener != null) {
                        listener.dialogResponse(false, userInfo);
                    }
                }
            });
        }
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!answered[0] && listener != null) {
                    listener.dialogCancelled(userInfo);
                }
            }
        });
        return builder.show();
    }

    private static AlertDialog.Builder newBuilder(Context context, int themeRes, int iconRes, String title, String message) {
        AlertDialog.Builder builder = themeRes != 0 ? new AlertDialog.Builder(context, themeRes) : new AlertDialog.Builder(context);
        if (iconRes > 0) {
            builder.setIcon(iconRes);
        }
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        return builder.setMessage(message);
    }
}
