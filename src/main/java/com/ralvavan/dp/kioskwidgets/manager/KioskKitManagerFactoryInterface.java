/*
 * Declares the accessors for the issue, title, category and subscription managers, so callers can
 * obtain them without depending on the concrete classes.
 */
package com.ralvavan.dp.kioskwidgets.manager;

import com.ralvavan.dp.kioskwidgets.manager.category.interfaces.CategoryManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.subscription.SubscriptionManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;

/**
 * Hands out the kiosk managers, one of each kind for the application.
 */
public interface KioskKitManagerFactoryInterface {

    IssueManagerInterface getIssueManager();

    TitleManagerInterface getTitleManager();

    CategoryManagerInterface getCategoryManager();

    SubscriptionManagerInterface getSubscriptionManager();
}
