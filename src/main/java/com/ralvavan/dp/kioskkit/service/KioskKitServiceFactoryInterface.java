/*
 * Declares one getter per service, each returning its service behind an interface so callers
 * depend on no implementation; the interface itself says nothing about when instances are created.
 */
package com.ralvavan.dp.kioskkit.service;

import com.ralvavan.dp.kioskkit.service.account.interfaces.AccountServiceInterface;
import com.ralvavan.dp.kioskkit.service.category.interfaces.CategoryServiceInterface;
import com.ralvavan.dp.kioskkit.service.issue.interfaces.IssueServiceInterface;
import com.ralvavan.dp.kioskkit.service.restore.interfaces.RestoreServiceInterface;
import com.ralvavan.dp.kioskkit.service.subscription.interfaces.SubscriptionServiceInterface;
import com.ralvavan.dp.kioskkit.service.title.interfaces.TitleServiceInterface;

/**
 * Gives the services the managers and presentations of the app are built on.
 */
public interface KioskKitServiceFactoryInterface {

    AccountServiceInterface getAccountService();

    CategoryServiceInterface getCategoryService();

    IssueServiceInterface getIssueService();

    /**
     * Its interface declares no methods, so callers get only a handle from it.
     */
    RestoreServiceInterface getRestoreService();

    SubscriptionServiceInterface getSubscriptionService();

    TitleServiceInterface getTitleService();
}
