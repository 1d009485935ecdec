/*
 * Sets up the kiosk layers during the splash screen and then reports when start-up may go on.
 * initializeServices builds the kiosk service, manager and presentation factories, wires each
 * layer into the next and registers them on the shared StoreKitApplication singleton. It also adds
 * a store-model coordinator and controller factory when a resource flag allows it.
 * initializeConnection either asks the KioskKitController singleton to check its state, passing
 * this object, or goes straight to onInitializeSucceed. The initialized listener is only called
 * once the kiosk controller reports itself initialized.
 */
package com.ralvavan.afdptemplatemodule.splashscreen.controller;

import android.app.Activity;
import android.content.Context;

import com.ralvavan.afdptemplatemodule.ModuleKioskApplication;
import com.ralvavan.afdptemplatemodule.ModuleSKControllerFactory;
import com.ralvavan.afdptemplatemodule.utils.KioskParams;
import com.ralvavan.afdptemplatemodule.utils.KioskUtils;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.service.KioskKitServiceFactoryImpl;
import com.ralvavan.dp.kioskkit.service.KioskKitServiceFactoryInterface;
import com.ralvavan.dp.kioskwidgets.manager.KioskKitManagerFactoryImpl;
import com.ralvavan.dp.kioskwidgets.manager.KioskKitManagerFactoryInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.IssueManagerImpl;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.presentation.KioskKitPresentationFactoryImpl;
import com.ralvavan.dp.kioskwidgets.presentation.KioskKitPresentationFactoryInterface;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.StoreKitControllerFactoryInterface;
import com.ralvavan.storekit.controller.implement.SplashscreenStoreKitController;
import com.ralvavan.storekit.listener.StoreKitControllerInitializedListener;
import com.ralvavan.storekit.service.StoreModelCoordinatorImpl;
import com.ralvavan.storekit.service.interfaces.StoreModelCoordinatorInterface;

import java.util.Map;

/**
 * Splash-screen controller whose inherited fields (_context, _kkController, _initializedListener,
 * _onConnectionEstablishedCallback) carry the shared start-up state.
 */
public class SplashScreenModuleController extends SplashscreenStoreKitController {
    public SplashScreenModuleController(Context context, StoreKitControllerInitializedListener initializedListener) {
        super(context, initializedListener);
    }

    @Override
    protected void initializeServices() {
        // KIOSK-KIT
        // Service
        KioskKitServiceFactoryInterface kioskKitServiceFactory = new KioskKitServiceFactoryImpl(_context);
        StoreKitApplication.getInstance().setKioskKitServiceFactory(kioskKitServiceFactory);
        KioskKitManagerFactoryInterface kioskManagerFactory = new KioskKitManagerFactoryImpl(_context);
        // Managers are configured and initialized before the manager factory is registered, so
        // anything fetching it from the application gets managers that already have their
        // services.
        initializeKioskKitManagerFactory(kioskKitServiceFactory, kioskManagerFactory);
        // Manager
        StoreKitApplication.getInstance().setKioskKitManagerFactory(kioskManagerFactory);
        KioskKitPresentationFactoryInterface kioskKitPresentationFactory = new KioskKitPresentationFactoryImpl(_context);
        // Presentations are wired with the managers and services from the factories built just
        // above, not with ones looked up from the application singleton.
        initializeKioskKitPresentationFactory(kioskKitServiceFactory, kioskManagerFactory, kioskKitPresentationFactory);
        // Presentation
        StoreKitApplication.getInstance().setKioskKitPresentationFactory(kioskKitPresentationFactory);
        // Initialize the StoreModel coordinator and controller factory if the option 'app_contain_storemodel' is true
        if (KioskParams.doesAppContainStoreModel(_context)) {
            // STORE-MODEL
            StoreModelCoordinatorInterface storeModelCoordinator = new StoreModelCoordinatorImpl(_context);
            // StoreModelCoordinator
            StoreKitApplication.getInstance().setStoreModelCoordinator(storeModelCoordinator);
            StoreKitControllerFactoryInterface moduleSKControllerFactory = new ModuleSKControllerFactory(_context);
            // StoreKitControllerFactory
            StoreKitApplication.getInstance().setStoreKitControllerFactory(moduleSKControllerFactory);

            // Runs only after both store-model objects are registered, and only in this branch.
            setStoreKitConfigPreferences(_context);
        }
    }

    /**
     * Each manager is given its service before its initialize call. The issue manager also gets
     * the push info factory from ModuleKioskApplication and a listener that opens the reader.
     */
    private void initializeKioskKitManagerFactory(KioskKitServiceFactoryInterface kioskKitServiceFactory, KioskKitManagerFactoryInterface kioskKitManagerFactory) {
        // ISSUE
        kioskKitManagerFactory.getIssueManager().setIssueService(kioskKitServiceFactory.getIssueService());
        kioskKitManagerFactory.getIssueManager().setTaskInfoFactory(ModuleKioskApplication.getInstance().getPushInfoFactory());
        // ReaderCalledListener forwards every reader request to KioskUtils.startReader. The third
        // argument is passed as null.
        kioskKitManagerFactory.getIssueManager().initialize(_context, new ReaderCalledListener(), null);
        // CATEGORY
        kioskKitManagerFactory.getCategoryManager().setCategoryService(kioskKitServiceFactory.getCategoryService());
        // TITLE
        kioskKitManagerFactory.getTitleManager().setTitleService(kioskKitServiceFactory.getTitleService());
        kioskKitManagerFactory.getCategoryManager().initialize(_context);
        kioskKitManagerFactory.getTitleManager().setTitleService(kioskKitServiceFactory.getTitleService());
        kioskKitManagerFactory.getTitleManager().initialize(_context);
        // SUBSCRIPTION
        kioskKitManagerFactory.getSubscriptionManager().setSubscriptionService(kioskKitServiceFactory.getSubscriptionService());
        kioskKitManagerFactory.getSubscriptionManager().initialize(_context);
    }

    /**
     * Each presentation gets only the managers it needs, taken from the given manager factory. The
     * restore presentation is also handed the restore service directly from the service factory.
     */
    private void initializeKioskKitPresentationFactory(KioskKitServiceFactoryInterface kioskKitServiceFactory,
                                                       KioskKitManagerFactoryInterface kioskKitManagerFactory,
                                                       KioskKitPresentationFactoryInterface kioskKitPresentationFactory) {
        kioskKitPresentationFactory.getSubscriptionPresentation().setIssueManager(kioskKitManagerFactory.getIssueManager());
        kioskKitPresentationFactory.getSubscriptionPresentation().setTitleManager(kioskKitManagerFactory.getTitleManager());
        kioskKitPresentationFactory.getSubscriptionPresentation().setSubscriptionManager(kioskKitManagerFactory.getSubscriptionManager());


        kioskKitPresentationFactory.getSearchPresentation().setIssueManager(kioskKitManagerFactory.getIssueManager());
        kioskKitPresentationFactory.getSearchPresentation().setTitleManager(kioskKitManagerFactory.getTitleManager());
        kioskKitPresentationFactory.getSearchPresentation().setCategoryManager(kioskKitManagerFactory.getCategoryManager());


        kioskKitPresentationFactory.getCategoryPresentation().setIssueManager(kioskKitManagerFactory.getIssueManager());
        kioskKitPresentationFactory.getCategoryPresentation().setTitleManager(kioskKitManagerFactory.getTitleManager());
        kioskKitPresentationFactory.getCategoryPresentation().setCategoryManager(kioskKitManagerFactory.getCategoryManager());


        kioskKitPresentationFactory.getRestorePresentation().setIssueManager(kioskKitManagerFactory.getIssueManager());
        kioskKitPresentationFactory.getRestorePresentation().setTitleManager(kioskKitManagerFactory.getTitleManager());
        kioskKitPresentationFactory.getRestorePresentation().setSubscriptionManager(kioskKitManagerFactory.getSubscriptionManager());
        kioskKitPresentationFactory.getRestorePresentation().setRestoreServiceInterface(kioskKitServiceFactory.getRestoreService());
    }

    @Override
    public void initializeConnection() {
        // Checks the KioskKitController singleton. If it is not yet initialized, the singleton is
        // stored in the inherited _kkController and given this controller through isInitialized.
        // If it is already initialized, the listener is notified at once.
        if (!isKioskInitialized()) {
            // Initialize Kiosk-Kit Controller
            _kkController = KioskKitController.getInstance(_context);
            _kkController.isInitialized(this);
        } else {
            onInitializeSucceed();
        }
    }

    @Override
    public void onConnectionEtablished(ConnectionError connectionError) {
        // The pending network-error runnable is stopped and the callback is marked as received
        // before the result is examined.
        stopNetworkErrorRunnable();
        _onConnectionEstablishedCallback = true;

        // On success the listener is notified. Otherwise the outcome depends on the error type
        // checked below.
        if (ConnectionError.isSuccess(connectionError)) {
            onInitializeSucceed();
        } else {
            RuntimeException fatal = new RuntimeException("No internet connection, could not connect for first launch :(");
            // The exception is only printed, never thrown, so start-up is not aborted here.
            fatal.printStackTrace();

            // A NoConnectionError still lets start-up continue, for example offline with an
            // already initialized kiosk. Any other error type, or a null error, leaves the
            // listener uncalled. The null check guards getType.
            if (connectionError != null && connectionError.getType().equals(ConnectionError.ConnectionErrorType.NoConnectionError)) {
                onInitializeSucceed();
            }
        }
    }

    public void onInitializeSucceed() {
        // Both conditions must hold. If the listener is null or the kiosk controller is not
        // initialized, nothing happens and no retry is scheduled here.
        if (_initializedListener != null && this.isKioskInitialized()) {
            _initializedListener.storeKitControllerInitialized();
        }
    }

    /**
     * True only when login is forced by resource and the kiosk controller is not linked. For
     * example, forced login with no linked account gives true, and forced login with a linked
     * account gives false.
     */
    public static boolean needUserConnection(Context context) {
        return (KioskParams.isLoginForced(context) && !KioskKitController.getInstance(context).isLinked());
    }

    public boolean isKioskInitialized() {
        return KioskKitController.getInstance(_context).isKioskKitControllerInitialized();
    }

    /**
     * Gives the same result as isKioskInitialized, from the same singleton query.
     */
    public boolean isKioskKitInitialized() {
        return KioskKitController.getInstance(_context).isKioskKitControllerInitialized();
    }

    /**
     * A static nested class, so it keeps no reference to the controller that created it.
     */
    private static class ReaderCalledListener implements IssueManagerImpl.OnReaderCalledListener {

        @Override
        public void onReaderCalled(Activity baseActivity, IssueKiosk pIssueKiosk, String pParentId, String pUniqueId, String pExternalLinkName, Map<String, Object> pEventProperties) {
            KioskUtils.startReader(baseActivity, pIssueKiosk, pParentId, pUniqueId, pExternalLinkName, pEventProperties);
        }
    }
}
