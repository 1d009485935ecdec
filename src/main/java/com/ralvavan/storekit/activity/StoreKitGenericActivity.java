/*
 * Base for store activities. Each lifecycle callback first checks that the application's service
 * factory still exists. If it is gone, the process schedules its own relaunch and exits, so the
 * rest of the callback only runs on a live app. onCreate reads the kiosk theme from the
 * application and colors the status bar from it. Every onResume removes any earlier offline banner
 * and adds a fresh one when there is no connection; tapping the banner switches between a long and
 * a short form with a slide and fade. onDestroy drops this activity's web view and transition
 * entries.
 */
package com.ralvavan.storekit.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.ralvavan.dp.kioskwidgets.cache.WebViewManager;
import com.ralvavan.dp.kioskwidgets.utils.TransitionUtils;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.theme.KioskThemeInterface;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.utils.Internet;

public abstract class StoreKitGenericActivity extends AppCompatActivity {

    /**
     * Set in onCreate. The status bar methods and subclasses read it through getKioskTheme, so
     * they rely on onCreate having run.
     */
    private KioskThemeInterface _kioskTheme;

    public KioskThemeInterface getKioskTheme() {
        return _kioskTheme;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (isAppInitialized()) {
            super.onCreate(savedInstanceState);
            _kioskTheme = StoreKitApplication.getInstance().getKioskTheme();
        }

        // Runs after the theme is loaded. When the check fails, the process has already exited
        // inside isAppInitialized.
        setStatusBarColorFromPrimaryColor();
    }

    @Override
    protected void onStart() {
        if (isAppInitialized()) {
            super.onStart();
        }
    }

    @Override
    protected void onResume() {
        if (isAppInitialized()) {
            super.onResume();

            displayNoInternetViewIfAvailable();

            resetTransitionOverlay();
        }
    }

    @Override
    protected void onRestart() {
        if (isAppInitialized()) {
            super.onRestart();
        }
    }

    /**
     * Returns true when no StoreKitApplication instance exists or its service factory is set.
     * Otherwise System.exit ends the process before the return is reached, so callers only ever
     * see true.
     */
    private boolean isAppInitialized() {
        boolean initialized = false;
        if (StoreKitApplication.getInstance() == null || StoreKitApplication.getInstance().getKioskKitServiceFactory() != null) {
            initialized = true;
        } else {
            // Services are gone: schedule a relaunch of the app and kill the process
            Intent firstIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            Log.e("SKGactivity", "App not initialized, the app is going to reboot; target intent : " + firstIntent);
            PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, firstIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // RTC fires at wall-clock time. With a current time of 1,000,000 ms, the launch intent
            // is due at 1,000,100 ms, just after the exit below.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            System.exit(0);
        }
        return initialized;
    }


    protected void setStatusBarColorFromPrimaryColor(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Passes the theme's status bar color for 0 into the overload, which maps it through
            // getStatusBarColor a second time.
            setStatusBarColorFromPrimaryColor(getKioskTheme().getStatusBarColor(0));
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void setStatusBarColorFromPrimaryColor(int color){
        int primaryColor = getKioskTheme().getStatusBarColor(color);
        Window window = getWindowFlagForStatusBar();
        window.setStatusBarColor(primaryColor);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void setStatusBarFromPaletteColor(int paletteColor){
        Window window = getWindowFlagForStatusBar();
        window.setStatusBarColor(paletteColor);
    }

    private Window getWindowFlagForStatusBar(){
        Window window = getWindow();
        // The window only paints the status bar color when it draws system bar backgrounds and the
        // translucent status flag is off.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        return window;
    }

    /**
     * Static, so the chosen long or short banner form carries over to later activities in the same
     * process until the banner is tapped again.
     */
    private static boolean IS_NO_INTERNET_LONG_VIEW = true;
    private RelativeLayout _noInternetLongView;
    private RelativeLayout _noInternetShortView;

    protected  void displayNoInternetViewIfAvailable(){
        ViewGroup vg;
        // Detaches and forgets both banners so each resume starts from scratch; any later banner
        // is inflated anew.
        if (_noInternetLongView != null) {
            vg = (ViewGroup) _noInternetLongView.getParent();
            if (vg != null) {
                vg.removeView(_noInternetLongView);
            }
            _noInternetLongView = null;
        }
        if (_noInternetShortView != null) {
            vg = (ViewGroup) _noInternetShortView.getParent();
            if (vg != null) {
                vg.removeView(_noInternetShortView);
            }
            _noInternetShortView = null;
        }
        // The banner is only added when this connectivity check, made with the base context,
        // reports no connection.
        if (!Internet.checkInternetConnection(getBaseContext())) {
            addNoInternetView();
        }
    }

    /**
     * Reset the transition overlay
     */
    private void resetTransitionOverlay(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TransitionUtils.resetTransitionOverlay(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public RelativeLayout getNoInternetView(){
        if (IS_NO_INTERNET_LONG_VIEW){
            return getNoInternetLongView();
        }
        else{
            return getNoInternetShortVersionView();
        }
    }

    protected RelativeLayout getNoInternetLongView(){
        if (_noInternetLongView == null){

            // Inflated without a parent; addNoInternetView or the click handler attaches it.
            _noInternetLongView = (RelativeLayout)LayoutInflater.from(getBaseContext()).inflate(R.layout.no_internet_layout, null, false);
            View clickView = _noInternetLongView.findViewById(R.id.alert_container);

            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acts only while the long banner is attached. The short one is added to the
                    // same parent, and the long one stays there, faded out and moved aside by
                    // animate.
                    ViewGroup vgLong = (ViewGroup)_noInternetLongView.getParent();
                    if (vgLong != null){
                        if (_noInternetShortView == null){
                            _noInternetShortView = getNoInternetShortVersionView();
                        }
                        ViewGroup vgShort = (ViewGroup)_noInternetShortView.getParent();
                        // A view that already has a parent cannot be added to another, so it is
                        // detached first.
                        if (vgShort != null){
                            vgShort.removeView(_noInternetShortView);
                        }
                        vgLong.addView(_noInternetShortView);
                        //no_internet_layout replaced by no_internet_short_version_layout
                        IS_NO_INTERNET_LONG_VIEW = false;
                        animate(_noInternetLongView, _noInternetShortView, true, vgLong);
                    }
                }
            });
        }
        return _noInternetLongView;
    }

    protected RelativeLayout getNoInternetShortVersionView(){
        if (_noInternetShortView == null){

            _noInternetShortView = (RelativeLayout)LayoutInflater.from(getBaseContext()).inflate(R.layout.no_internet_short_version_layout, null, false);
            View clickView = _noInternetShortView.findViewById(R.id.alert_container);

            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewGroup vgShort = (ViewGroup)_noInternetShortView.getParent();
                    if (vgShort != null){
                        if (_noInternetLongView == null){
                            _noInternetLongView = getNoInternetLongView();
                        }
                        ViewGroup vgLong = (ViewGroup)_noInternetLongView.getParent();
                        if (vgLong != null){
                            vgLong.removeView(_noInternetLongView);
                        }
                        vgShort.addView(_noInternetLongView);
                        //no_internet_short_version_layout replaced by no_internet_layout
                        IS_NO_INTERNET_LONG_VIEW = true;
                        // false: the outgoing short view only fades, while the long view slides
                        // back to translationX 0 from where it was pushed.
                        animate(_noInternetShortView, _noInternetLongView, false, vgShort);
                    }
                }
            });
        }
        return _noInternetShortView;
    }

    private void animate(final View firstView, final View secondView, boolean toTheLeft, ViewGroup parent) {

        // The incoming view starts invisible and fades to full opacity over the platform's short
        // animation time.
        secondView.setAlpha(0f);
        secondView.setVisibility(View.VISIBLE);

        int animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        ViewPropertyAnimator vpaFirst = firstView.animate()
                .alpha(0f)
                .setDuration(animationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                });
        if (toTheLeft){
            // Moves the outgoing view left by the parent's width; for a 1080 px wide parent it
            // ends at translationX -1080.
            vpaFirst.translationX(- parent.getWidth());
        }

        ViewPropertyAnimator vpaSecond = secondView.animate()
                .alpha(1f)
                .setDuration(animationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        secondView.setAlpha(1f);
                    }
                });

        if (!toTheLeft){
            vpaSecond.translationX(0);
        }
    }

    protected void addNoInternetView(){
        // android.R.id.content is the frame holding the activity's layout; the banner is appended
        // as its last child.
        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
        if (rootView != null) {
            View view = getNoInternetView();
            rootView.addView(view);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //Clear the WebViewManager entries of this activity.
        WebViewManager.getInstance().clear(this);

        // We remove the activity from the view utils
        StoreKitViewUtil.removeActivityFromTransitionManager(this);
    }
}
