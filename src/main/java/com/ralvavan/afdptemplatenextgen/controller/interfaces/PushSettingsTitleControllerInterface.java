package com.ralvavan.afdptemplatenextgen.controller.interfaces;

import com.ralvavan.afdptemplatenextgen.controller.PushSettingsTitleItemController;

/**
 * Notifications of the titles: which titles the user follows, whether the notifications are on, and the changes
 */
public interface PushSettingsTitleControllerInterface {

    void getSubscribedTitles(PushSettingsTitleItemController.PushSettingsTitleItemListener listener);

    void isSubscribeToNotif(PushSettingsTitleItemController.PushSettingsTitleItemListener listener);

    /**
     * Follows or leaves the notifications of a title
     *
     * @param titleId    the title
     * @param subscribed true to receive its notifications
     */
    void setTitleSubscribed(String titleId, boolean subscribed);

    /**
     * Turns all the notifications on (for the titles followed) or off
     *
     * @param enabled true to turn them on
     */
    void setNotificationsEnabled(boolean enabled);
}
