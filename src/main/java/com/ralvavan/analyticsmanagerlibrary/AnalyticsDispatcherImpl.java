package com.ralvavan.analyticsmanagerlibrary;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the analytics controllers named in the array resource analytics_dispatcher_classes (class names with a
 * constructor taking a Context) and hands each view and event to all of them.
 */
public class AnalyticsDispatcherImpl implements AnalyticsDispatcherInterface {

    private static final String TAG = "AnalyticsDispatcher";

    protected Context _context;
    protected List<AnalyticsControllerInterface<?>> _controllers = new ArrayList<>();

    public AnalyticsDispatcherImpl(Context context) {
        _context = context;

        int arrayId = context.getResources().getIdentifier("analytics_dispatcher_classes", "array", context.getPackageName());
        String[] classNames = arrayId == 0 ? new String[0] : context.getResources().getStringArray(arrayId);
        for (String className : classNames) {
            try {
                _controllers.add((AnalyticsControllerInterface<?>) Class.forName(className).getConstructor(Context.class).newInstance(context));
            } catch (Exception e) {
                Log.w(TAG, "analytics controller " + className + " not created", e);
            }
        }
    }

    /**
     * @return the controllers events are handed to
     */
    public List<AnalyticsControllerInterface<?>> getControllers() {
        return _controllers;
    }

    @Override
    public void trackLogin(DefaultAnalyticsEvent event) {
        for (AnalyticsControllerInterface<?> controller : _controllers) {
            controller.trackLogin(event);
        }
    }

    @Override
    public void trackLogOut(DefaultAnalyticsEvent event) {
        for (AnalyticsControllerInterface<?> controller : _controllers) {
            controller.trackLogOut(event);
        }
    }

    @Override
    public void sendView(String viewName) {
        DefaultAnalyticsEvent event = new DefaultAnalyticsEvent().putProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.VIEW_NAME, viewName);
        for (AnalyticsControllerInterface<?> controller : _controllers) {
            controller.sendView(event);
        }
    }

    @Override
    public void sendEvent(DefaultAnalyticsEvent event) {
        for (AnalyticsControllerInterface<?> controller : _controllers) {
            controller.sendEvent(event);
        }
    }
}
