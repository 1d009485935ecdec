/*
 * Keeps the set of title ids the user follows for notifications in the module shared preferences
 * and syncs that set to the push controller. The read methods answer the listener synchronously,
 * from the preferences or from the KioskKit controller. setTitleSubscribed saves the changed set
 * first, then setNotificationsEnabled reads it back, so the push subscription follows what was
 * just stored.
 */
package com.ralvavan.afdptemplatenextgen.controller;

import android.content.Context;

import com.ralvavan.afdptemplatemodule.ModuleSharedPrefManager;
import com.ralvavan.afdptemplatenextgen.NextGenApplication;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.PushSettingsTitleControllerInterface;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.push.PushController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Notifications by title: the titles followed are kept in the module preferences and sent to the push server
 */
public class PushSettingsTitleItemController implements PushSettingsTitleControllerInterface {

    /**
     * Listener of the notifications state
     */
    public interface PushSettingsTitleItemListener {
        void onSubscribedTitleGot(Set<String> subscribedTitles);

        void onIsSubscribedGot(boolean isSubscribed);
    }

    protected Context _context;

    public PushSettingsTitleItemController(Context context) {
        _context = context;
    }

    private ModuleSharedPrefManager getSharedPrefManager() {
        return NextGenApplication.getInstance().getKioskControllerFactory().getSharePreferenceController();
    }

    @Override
    public void getSubscribedTitles(PushSettingsTitleItemListener listener) {
        listener.onSubscribedTitleGot(getSharedPrefManager().getSubscribedTitlesToNotifications());
    }

    @Override
    public void isSubscribeToNotif(PushSettingsTitleItemListener listener) {
        // Answers from the KioskKit controller's own state, not from the stored title set.
        listener.onIsSubscribedGot(KioskKitController.getInstance(_context).isSubscribedToNotifications());
    }

    @Override
    public void setTitleSubscribed(String titleId, boolean subscribed) {
        Set<String> titleIds = getSharedPrefManager().getSubscribedTitlesToNotifications();
        if (subscribed) {
            titleIds.add(titleId);
        } else {
            titleIds.remove(titleId);
        }
        // Saved as a new HashSet. Adding an id that is already present or removing one that is not
        // there leaves the set unchanged, but the set is still saved again.
        getSharedPrefManager().setSubscribedTitlesToNotifications(new HashSet<>(titleIds));
        // Example: if A is the only title followed, leaving A empties the set and turns
        // notifications off; leaving A while B is still followed subscribes again with [B].
        setNotificationsEnabled(!titleIds.isEmpty());
    }

    @Override
    public void setNotificationsEnabled(boolean enabled) {
        Set<String> titleIds = getSharedPrefManager().getSubscribedTitlesToNotifications();
        // Turning notifications on with no followed titles unsubscribes instead, so enabling has
        // an effect only when at least one title is stored.
        if (enabled && !titleIds.isEmpty()) {
            PushController.getInstance(_context).subscribeToNotifications(new ArrayList<>(titleIds));
        } else {
            PushController.getInstance(_context).unsubscribeToNotification();
        }
    }
}
