/*
 * Fans analytics calls out to a list of controllers built once, by reflection, when the dispatcher
 * is created. Every tracking method first reads the enabled flag from private preferences, so
 * turning it off drops calls before any controller sees them. The flag defaults to on and is kept
 * across launches.
 */
package com.ralvavan.analyticsmanagerlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the analytics controllers named in the array resource analytics_dispatcher_classes (class names with a
 * constructor taking a Context) and hands each view and event to all of them.
 */
public class AnalyticsDispatcherImpl implements AnalyticsDispatcherInterface {

    private static final String TAG = "AnalyticsDispatcher";
    private static final String ENABLED_KEY = "enabled";

    protected Context _context;
    protected List<AnalyticsControllerInterface<?>> _controllers = new ArrayList<>();
    protected SharedPreferences _preferences;

    public AnalyticsDispatcherImpl(Context context) {
        _context = context;
        _preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

        // getIdentifier returns 0 when the app defines no such array, which leaves the controller
        // list empty instead of failing.
        int arrayId = context.getResources().getIdentifier("analytics_dispatcher_classes", "array", context.getPackageName());
        String[] classNames = arrayId == 0 ? new String[0] : context.getResources().getStringArray(arrayId);
        for (String className : classNames) {
            try {
                // A class that is missing, lacks a public Context constructor, throws while being
                // built or is not a controller is logged and skipped; the other classes are still
                // created.
                _controllers.add((AnalyticsControllerInterface<?>) Class.forName(className).getConstructor(Context.class).newInstance(context));
            } catch (Exception e) {
                Log.w(TAG, "analytics controller " + className + " not created", e);
            }
        }
    }

    @Override
    public void trackLogin(DefaultAnalyticsEvent event) {
        // The flag is read on each call, so setEnabled takes effect from the next call.
        if (!isEnabled()) {
            return;
        }
        for (AnalyticsControllerInterface<?> controller : _controllers) {
            controller.trackLogin(event);
        }
    }

    @Override
    public void trackLogOut(DefaultAnalyticsEvent event) {
        if (!isEnabled()) {
            return;
        }
        for (AnalyticsControllerInterface<?> controller : _controllers) {
            controller.trackLogOut(event);
        }
    }

    @Override
    public void sendView(String viewName) {
        if (!isEnabled()) {
            return;
        }
        // A new event is built on each call, holding only the view name under VIEW_NAME, and the
        // same instance is passed to every controller.
        DefaultAnalyticsEvent event = new DefaultAnalyticsEvent().putProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.VIEW_NAME, viewName);
        for (AnalyticsControllerInterface<?> controller : _controllers) {
            controller.sendView(event);
        }
    }

    @Override
    public void sendEvent(DefaultAnalyticsEvent event) {
        if (!isEnabled()) {
            return;
        }
        for (AnalyticsControllerInterface<?> controller : _controllers) {
            controller.sendEvent(event);
        }
    }

    /**
     * @return false once the user has refused the analytics
     */
    public boolean isEnabled() {
        return _preferences.getBoolean(ENABLED_KEY, true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // isEnabled sees the new value immediately.
        _preferences.edit().putBoolean(ENABLED_KEY, enabled).apply();
    }
}
