/*
 * Builds the KioskKit service, manager and presentation factories, wires them together and
 * registers them on StoreKitApplication. It also copies the StoreKit configuration file into
 * shared preferences and then connects, reporting the outcome once to the initialization listener.
 * The constructor does all of this only when KioskKitController is not yet initialized. The chain
 * is: initializeConnection, then onKioskKitInitialized, which arms a timeout runnable and calls
 * ConnectionHelper.connect, then onConnectionEtablished. Either the timeout or the connection
 * callback reports first, and the two shared boolean flags stop the other from reporting again.
 */
package com.ralvavan.storekit.controller.implement;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.SessionRequestManager;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.service.KioskKitServiceFactoryImpl;
import com.ralvavan.dp.kioskkit.service.KioskKitServiceFactoryInterface;
import com.ralvavan.dp.kioskwidgets.manager.KioskKitManagerFactoryImpl;
import com.ralvavan.dp.kioskwidgets.manager.KioskKitManagerFactoryInterface;
import com.ralvavan.dp.kioskwidgets.presentation.KioskKitPresentationFactoryImpl;
import com.ralvavan.dp.kioskwidgets.presentation.KioskKitPresentationFactoryInterface;
import com.ralvavan.framework.utils.AQXMLUtils;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.StoreKitControllerFactoryImpl;
import com.ralvavan.storekit.controller.StoreKitControllerFactoryInterface;
import com.ralvavan.storekit.controller.StoreKitSharedPreferences;
import com.ralvavan.storekit.listener.StoreKitControllerInitializedListener;
import com.ralvavan.storekit.service.StoreModelCoordinatorImpl;
import com.ralvavan.storekit.service.interfaces.StoreModelCoordinatorInterface;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.StringUtils;

import java.util.Map;

/**
 * Sets up the KioskKit services, managers and presentations and reports the connection status
 * of the StoreKit initialization.
 */
public class SplashscreenStoreKitController implements OnKioskKitInitializedListener, OnConnectionEstablishedListener {

    /**
     * Obtained through KioskKitController.getInstance, with the application context.
     */
    protected KioskKitController _kkController;

    protected Context _context;
    protected StoreKitControllerInitializedListener _initializedListener;

    /**
     * Set by whichever path reports first, whether the timeout runnable or onConnectionEtablished,
     * so the listener hears at most one of initialized, not initialized or network error.
     */
    protected boolean _kkConnectionStatusDispatched = false;
    /**
     * Set once the connection callback arrives, so a timeout runnable that still runs afterwards
     * reports nothing.
     */
    protected boolean _onConnectionEstablishedCallback = false;

    // Error handler
    protected Handler _uiHandler = SafeHandler.getInstance().createUIHandler();
    /**
     * Timeout runnable created in onKioskKitInitialized and cleared by stopNetworkErrorRunnable.
     * While it is null, stopNetworkErrorRunnable does nothing.
     */
    protected Runnable _networkErrorRunnable;


    /**
     * The application context is kept rather than the given one, so this controller does not hold
     * on to a short-lived context. When the controller is already initialized, no factories are
     * built and no connection is started, so the listener is never called from here.
     */
    public SplashscreenStoreKitController(Context context, StoreKitControllerInitializedListener initializedListener) {
        _context = context.getApplicationContext();
        _initializedListener = initializedListener;

        _kkController = KioskKitController.getInstance(_context);

        if (!_kkController.isKioskKitControllerInitialized()) {
            initializeServices();
            initializeConnection();
        }
    }

    /**
     * The order matters: services first, because managers receive them; managers next, because
     * presentations receive them. Each factory is stored on StoreKitApplication as soon as it is
     * ready. Controllers built later, such as DefaultStoreElementListController, read these
     * factories in their constructors.
     */
    protected void initializeServices() {
        KioskKitServiceFactoryInterface kkServiceFactory = new KioskKitServiceFactoryImpl(_context);
        StoreKitApplication.getInstance().setKioskKitServiceFactory(kkServiceFactory);

        // Managers initialization
        KioskKitManagerFactoryInterface kkManagerFactory = new KioskKitManagerFactoryImpl(_context);
        // Each manager gets its matching service from the service factory. The same manager
        // instances are then shared by the presentations wired below.
        kkManagerFactory.getIssueManager().setIssueService(kkServiceFactory.getIssueService());
        kkManagerFactory.getCategoryManager().setCategoryService(kkServiceFactory.getCategoryService());
        kkManagerFactory.getTitleManager().setTitleService(kkServiceFactory.getTitleService());
        StoreKitApplication.getInstance().setKioskKitManagerFactory(kkManagerFactory);

        // StoreModelService
        StoreModelCoordinatorInterface storeModelCoordinator = new StoreModelCoordinatorImpl(_context);
        StoreKitApplication.getInstance().setStoreModelCoordinator(storeModelCoordinator);

        //Presentation initializations
        KioskKitPresentationFactoryInterface kkPresentationFactory = new KioskKitPresentationFactoryImpl(_context);
        // The subscription, category and restore presentations get the same issue and title
        // managers. Each also gets its own third dependency: the subscription manager, the
        // category manager, or the subscription manager plus the restore service.
        kkPresentationFactory.getSubscriptionPresentation().setIssueManager(kkManagerFactory.getIssueManager());
        kkPresentationFactory.getSubscriptionPresentation().setTitleManager(kkManagerFactory.getTitleManager());
        kkPresentationFactory.getSubscriptionPresentation().setSubscriptionManager(kkManagerFactory.getSubscriptionManager());

        // set the managers for the category presentation
        kkPresentationFactory.getCategoryPresentation().setIssueManager(kkManagerFactory.getIssueManager());
        kkPresentationFactory.getCategoryPresentation().setTitleManager(kkManagerFactory.getTitleManager());
        kkPresentationFactory.getCategoryPresentation().setCategoryManager(kkManagerFactory.getCategoryManager());

        // set the managers for the restore presentation
        kkPresentationFactory.getRestorePresentation().setIssueManager(kkManagerFactory.getIssueManager());
        kkPresentationFactory.getRestorePresentation().setTitleManager(kkManagerFactory.getTitleManager());
        kkPresentationFactory.getRestorePresentation().setSubscriptionManager(kkManagerFactory.getSubscriptionManager());
        // set the restore service
        kkPresentationFactory.getRestorePresentation().setRestoreServiceInterface(kkServiceFactory.getRestoreService());

        StoreKitApplication.getInstance().setKioskKitPresentationFactory(kkPresentationFactory);

        // StoreKit controller factory
        StoreKitApplication.getInstance().setStoreKitControllerFactory(getStoreKitControllerFactoryInterface());
        // Runs after all factories are registered and is the last step before
        // initializeConnection.
        setStoreKitConfigPreferences(_context);
    }


    /**
     * Fetches the singleton again if it is null, then asks it to report readiness to this object
     * through onKioskKitInitialized.
     */
    public void initializeConnection() {
        if (_kkController == null) {
            _kkController = KioskKitController.getInstance(_context);
        }
        _kkController.isInitialized(this);
    }

    /**
     * Retrieve the StoreKit controller factory.
     *
     * @return The StoreKit controller factory
     */
    public StoreKitControllerFactoryInterface getStoreKitControllerFactoryInterface() {
        return new StoreKitControllerFactoryImpl(_context);
    }


    /**
     * The initialized argument is not read: a timeout is always armed and a connection always
     * started.
     */
    @Override
    public void onKioskKitInitialized(boolean initialized) {

        _networkErrorRunnable = new Runnable() {
            @Override
            public void run() {
                // Reports a network error only when no connection callback has arrived and nothing
                // has been dispatched yet.
                if (!_onConnectionEstablishedCallback && _initializedListener != null && !_kkConnectionStatusDispatched) {
                    _kkConnectionStatusDispatched = true;
                    _initializedListener.storeKitControllerNetworkErrorOnInitialization();
                }
            }
        };
        // The delay is the session request manager's total timeout plus 10000 ms, so a total
        // timeout of 30000 ms gives 40000 ms before the network error is reported. The runnable is
        // posted before connect, so it can be cancelled if the connection answers quickly.
        _uiHandler.postDelayed(_networkErrorRunnable, (SessionRequestManager.getTotalTimeout() + 10000));
        ConnectionHelper.getInstance(_context).connect(this);
    }

    @Override
    public void onConnectionEtablished(ConnectionError error) {
        // Cancels the pending timeout before setting the flag, so in the normal case the runnable
        // is removed and never runs.
        stopNetworkErrorRunnable();
        _onConnectionEstablishedCallback = true;

        // ConnectionError.isSuccess chooses between the initialized and not-initialized callbacks;
        // the error itself is passed along only on failure.
        if (_initializedListener != null && !_kkConnectionStatusDispatched) {
            _kkConnectionStatusDispatched = true;
            if (ConnectionError.isSuccess(error)) {
                _initializedListener.storeKitControllerInitialized();
            } else {
                _initializedListener.storeKitControllerNotInitialized(error);
            }
        }
    }

    /**
     * Removing the runnable and nulling the field makes repeated calls harmless.
     */
    protected void stopNetworkErrorRunnable() {
        if (_uiHandler != null && _networkErrorRunnable != null) {
            _uiHandler.removeCallbacks(_networkErrorRunnable);
            _networkErrorRunnable = null;
        }
    }

    /**
     * Each value from the configuration resource is stored under its own key with the first type
     * that matches, tested in order: boolean, integer, float, then string. For example, "true" is
     * stored as a boolean, "12" as an int rather than a float, and "1.5" as a float. Anything else
     * goes to setStoreKitConfigPreferencesWithString.
     */
    protected void setStoreKitConfigPreferences(Context context) {
        final Map<String, String> mapFromResource = AQXMLUtils.getMapFromResource(context, StoreKitApplication.getInstance().getStoreKitConfigurationFile());
        for (String key:mapFromResource.keySet()) {
            final String value = mapFromResource.get(key);

            if (StringUtils.isBoolean(value)) {
                StoreKitSharedPreferences.setBooleanPref(context, key, Boolean.valueOf(value));
            } else if (StringUtils.isInteger(value)) {
                StoreKitSharedPreferences.setIntPref(context, key, Integer.valueOf(value));
            } else if (StringUtils.isFloat(value)) {
                StoreKitSharedPreferences.setFloatPref(context, key, Float.valueOf(value));
            } else {
                setStoreKitConfigPreferencesWithString(context, key, value);
            }
        }
    }

    /**
     * The alignment words are matched without regard to case and stored as Gravity ints. For
     * example, "Center" becomes Gravity.CENTER_HORIZONTAL. Any other text is stored unchanged as a
     * string preference.
     */
    protected void setStoreKitConfigPreferencesWithString(Context context, String key, String value) {
        if ("left".equalsIgnoreCase(value)) {
            StoreKitSharedPreferences.setIntPref(context, key, Gravity.LEFT);
        } else if ("right".equalsIgnoreCase(value)) {
            StoreKitSharedPreferences.setIntPref(context, key, Gravity.RIGHT);
        } else if ("center".equalsIgnoreCase(value)) {
            StoreKitSharedPreferences.setIntPref(context, key, Gravity.CENTER_HORIZONTAL);
        } else {
            StoreKitSharedPreferences.setStringPref(context, key, value);
        }
    }

}
