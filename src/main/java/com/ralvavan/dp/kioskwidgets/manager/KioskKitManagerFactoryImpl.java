/*
 * Builds each of the four kiosk managers on its first request and returns that same instance on
 * every later request to this factory. The issue and title managers receive the factory's context;
 * the category and subscription managers are built without one. The services that the category and
 * subscription managers forward to are not set here.
 */
package com.ralvavan.dp.kioskwidgets.manager;

import android.content.Context;

import com.ralvavan.dp.kioskwidgets.manager.category.CategoryManagerImpl;
import com.ralvavan.dp.kioskwidgets.manager.category.interfaces.CategoryManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.IssueManagerImpl;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.subscription.SubscriptionManagerImpl;
import com.ralvavan.dp.kioskwidgets.manager.subscription.SubscriptionManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerImpl;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;

public class KioskKitManagerFactoryImpl implements KioskKitManagerFactoryInterface {

    /**
     * Stored once and handed to the issue and title managers when they are first built.
     */
    private Context _context;
    private IssueManagerInterface _issueManager;
    private TitleManagerInterface _titleManager;
    private CategoryManagerInterface _categoryManager;
    private SubscriptionManagerInterface _subscriptionManager;

    public KioskKitManagerFactoryImpl(Context context) {
        _context = context;
    }

    @Override
    public IssueManagerInterface getIssueManager() {
        // Created only on the first call. The caching holds per factory object, so a second
        // factory builds its own set of managers.
        if (_issueManager == null) {
            _issueManager = new IssueManagerImpl(_context);
        }
        return _issueManager;
    }

    @Override
    public TitleManagerInterface getTitleManager() {
        if (_titleManager == null) {
            _titleManager = new TitleManagerImpl(_context);
        }
        return _titleManager;
    }

    @Override
    public CategoryManagerInterface getCategoryManager() {
        if (_categoryManager == null) {
            // The category service is not set here; setCategoryService has to be called before any
            // retrieve method is used.
            _categoryManager = new CategoryManagerImpl();
        }
        return _categoryManager;
    }

    @Override
    public SubscriptionManagerInterface getSubscriptionManager() {
        if (_subscriptionManager == null) {
            // The subscription service is not set here; setSubscriptionService has to be called
            // before subscribe is used.
            _subscriptionManager = new SubscriptionManagerImpl();
        }
        return _subscriptionManager;
    }
}
