package com.ralvavan.dp.kioskwidgets.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared element transitions of the covers between the screens.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TransitionUtils {

    private TransitionUtils() {
    }

    /**
     * @return the options of a transition that shares the view, with the status and navigation bars so that
     * the image does not pass over them
     */
    @SuppressWarnings("unchecked")
    public static ActivityOptions makeTransitionWithDecor(Activity activity, View sharedView, String transitionName) {
        List<Pair<View, String>> pairs = new ArrayList<>();
        pairs.add(Pair.create(sharedView, transitionName));
        View statusBar = activity.findViewById(android.R.id.statusBarBackground);
        if (statusBar != null) {
            pairs.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
        }
        View navigationBar = activity.findViewById(android.R.id.navigationBarBackground);
        if (navigationBar != null) {
            pairs.add(Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
        }
        return ActivityOptions.makeSceneTransitionAnimation(activity, pairs.toArray(new Pair[pairs.size()]));
    }

    /**
     * Draws the shared elements of the activity's transitions in the window overlay again.
     */
    public static void resetTransitionOverlay(Activity activity) {
        activity.getWindow().setSharedElementsUseOverlay(true);
    }

    /**
     * Starts the postponed enter transition of the view's activity once the view is about to be drawn.
     */
    public static void startPostponedTransitionOnViewAvailable(final View view) {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                Activity activity = findActivity(view.getContext());
                if (activity != null) {
                    activity.startPostponedEnterTransition();
                }
                return true;
            }
        });
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
