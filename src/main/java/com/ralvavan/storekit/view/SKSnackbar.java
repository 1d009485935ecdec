/*
 * Builds Snackbars for the store screens. Each one is attached to a view with id
 * coordinator_layout when the window has one, and to the root view otherwise. The action text is
 * tinted from the kiosk theme. make is the base builder, and makeNoInternetSnackBar adds a preset
 * message and an OK action on top of it. The two remaining helpers color a piece of text or a
 * snackbar's background on their own.
 */
package com.ralvavan.storekit.view;

import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.theme.KioskThemeInterface;

public class SKSnackbar {

    @NonNull
    public static Snackbar make(@NonNull View view, @NonNull CharSequence text, int duration) {
        //Use the coordinator layout when there is one
        View coordinatorLayoutView = getCorrectView(view);

        Snackbar snackBar = Snackbar.make(coordinatorLayoutView, text, duration);

        final KioskThemeInterface theme = StoreKitApplication.getInstance().getKioskTheme();
        // The 14sp text size in pixels, the theme's primary color, white and bgColor all go to
        // AQColorUtils to pick the action text color; bgColor only feeds that choice, and the
        // snackbar's own background is not set here.
        final int snackSize = Pixels.convertSpToPx(14);
        final int bgColor = Color.parseColor("#323232");
        final int color = AQColorUtils.getForegroundTextColor(theme.getPrimaryColor(), Color.WHITE, bgColor, snackSize);
        snackBar.setActionTextColor(color);

        return snackBar;
    }

    @NonNull
    public static Snackbar makeNoInternetSnackBar(@NonNull View v) {
        //Use the coordinator layout when there is one
        View coordinatorLayoutView = getCorrectView(v);

        final Snackbar snack = make(coordinatorLayoutView,
                v.getContext().getResources().getString(R.string.issue_detail_no_internet_toast),
                Snackbar.LENGTH_LONG);

        // The OK label comes from the system resources, not the app's, and the click listener only
        // dismisses the snackbar it belongs to.
        snack.setAction(Resources.getSystem().getString(android.R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snack.dismiss();
            }
        });

        return snack;

    }

    /**
     * Colors the text with the given color
     *
     * @param text : the text to color
     * @return the colored text
     */
    public static CharSequence getTextColor(@NonNull final CharSequence text, final int color) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(text);
        ForegroundColorSpan fcss = new ForegroundColorSpan(color);
        // The span covers the whole text, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text that is later
        // inserted at either end uncolored.
        ssb.setSpan(fcss, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ssb;
    }

    /**
     * color must be a color resource id, which is resolved against the snackbar view's context; a
     * raw ARGB value is not accepted here.
     */
    public static void setBackgroundColor(@NonNull Snackbar snackBar, @ColorRes final int color) {
        View snackBarView = snackBar.getView();
        snackBarView.setBackgroundColor(ContextCompat.getColor(snackBarView.getContext(), color));
    }

    private static View getCorrectView(View view) {
        // The search runs from the root down through the whole window hierarchy, so a coordinator
        // layout anywhere on screen is used, not only an ancestor of view.
        View coordinatorLayoutView = view.getRootView().findViewById(R.id.coordinator_layout);
        if (coordinatorLayoutView == null) {
            coordinatorLayoutView = view.getRootView();
        }

        return coordinatorLayoutView;
    }

}
