/*
 * Lazily creates and caches one instance of each service, and every service is built from the same
 * application context. Each getter is synchronized on the factory and checks its own field, so the
 * first call creates the service and every later call returns that same object.
 */
package com.ralvavan.dp.kioskkit.service;

import android.content.Context;

import com.ralvavan.dp.kioskkit.service.account.AccountServiceImpl;
import com.ralvavan.dp.kioskkit.service.account.interfaces.AccountServiceInterface;
import com.ralvavan.dp.kioskkit.service.category.CategoryServiceImpl;
import com.ralvavan.dp.kioskkit.service.category.interfaces.CategoryServiceInterface;
import com.ralvavan.dp.kioskkit.service.issue.IssueServiceImpl;
import com.ralvavan.dp.kioskkit.service.issue.interfaces.IssueServiceInterface;
import com.ralvavan.dp.kioskkit.service.restore.RestoreServiceImpl;
import com.ralvavan.dp.kioskkit.service.restore.interfaces.RestoreServiceInterface;
import com.ralvavan.dp.kioskkit.service.subscription.SubscriptionServiceImpl;
import com.ralvavan.dp.kioskkit.service.subscription.interfaces.SubscriptionServiceInterface;
import com.ralvavan.dp.kioskkit.service.title.TitleServiceImpl;
import com.ralvavan.dp.kioskkit.service.title.interfaces.TitleServiceInterface;

/**
 * Builds each service once, from the application context, when it is first asked for.
 */
public class KioskKitServiceFactoryImpl implements KioskKitServiceFactoryInterface {

    private final Context _context;

    /**
     * Each field stays null until its getter is first called; nothing here resets it, so a service
     * lives as long as the factory.
     */
    private AccountServiceInterface _accountService;
    private CategoryServiceInterface _categoryService;
    private IssueServiceInterface _issueService;
    private RestoreServiceInterface _restoreService;
    private SubscriptionServiceInterface _subscriptionService;
    private TitleServiceInterface _titleService;

    public KioskKitServiceFactoryImpl(Context context) {
        // The application context is taken instead of the one passed in, so the cached services do
        // not keep an activity alive.
        _context = context.getApplicationContext();
    }

    @Override
    public synchronized AccountServiceInterface getAccountService() {
        if (_accountService == null) {
            _accountService = new AccountServiceImpl(_context);
        }
        return _accountService;
    }

    @Override
    public synchronized CategoryServiceInterface getCategoryService() {
        if (_categoryService == null) {
            _categoryService = new CategoryServiceImpl(_context);
        }
        return _categoryService;
    }

    @Override
    public synchronized IssueServiceInterface getIssueService() {
        if (_issueService == null) {
            _issueService = new IssueServiceImpl(_context);
        }
        return _issueService;
    }

    @Override
    public synchronized RestoreServiceInterface getRestoreService() {
        if (_restoreService == null) {
            // Created like the others, though its interface declares no methods.
            _restoreService = new RestoreServiceImpl(_context);
        }
        return _restoreService;
    }

    @Override
    public synchronized SubscriptionServiceInterface getSubscriptionService() {
        if (_subscriptionService == null) {
            _subscriptionService = new SubscriptionServiceImpl(_context);
        }
        return _subscriptionService;
    }

    @Override
    public synchronized TitleServiceInterface getTitleService() {
        if (_titleService == null) {
            _titleService = new TitleServiceImpl(_context);
        }
        return _titleService;
    }
}
