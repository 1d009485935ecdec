/*
 * Holds the application instance in a static field, set in onCreate, so any code can reach the
 * shared objects. The KioskKit factories, the store model coordinator, the controller factory and
 * the deep link handler stay null until set from outside. The intent factory, the store element
 * factory, the push task info factory, the theme and both placeholders are created on the first
 * get and cached. Their fields are protected and have setters, so a subclass or caller can put
 * another object in place before that first get. The social sharing data is read anew from
 * ConnectionHelper on every call.
 */
package com.ralvavan.storekit;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.model.SocialSharingData;
import com.ralvavan.dp.kioskkit.service.KioskKitServiceFactoryInterface;
import com.ralvavan.dp.kioskwidgets.manager.KioskKitManagerFactoryInterface;
import com.ralvavan.dp.kioskwidgets.presentation.KioskKitPresentationFactoryInterface;
import com.ralvavan.dp.kioskwidgets.push.TaskInfoPushFactory;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.controller.StoreKitControllerFactoryInterface;
import com.ralvavan.storekit.controller.StoreKitDeepLinkHandlerInterface;
import com.ralvavan.storekit.controller.interfaces.detailview.StoreKitIntentFactoryInterface;
import com.ralvavan.storekit.factory.StoreKitStoreElementFactory;
import com.ralvavan.storekit.factory.interfaces.StoreKitStoreElementFactoryInterface;
import com.ralvavan.storekit.service.interfaces.StoreModelCoordinatorInterface;
import com.ralvavan.storekit.theme.KioskTheme;
import com.ralvavan.storekit.theme.KioskThemeInterface;
import com.ralvavan.storekit.util.factory.StoreKitIntentFactory;

/**
 * Application base of the kiosk front ends: holds the KioskKit factories, the StoreKit controller factory,
 * the store model coordinator, the deep link handler, the theme and the placeholders of the store views.
 * The splash screen sets the factories once KioskKit is initialized.
 */
public class StoreKitApplication extends Application {

    /**
     * Null until onCreate runs.
     */
    private static StoreKitApplication _instance;

    /**
     * This and the next four fields have no default; their getters return null until their setters
     * are called.
     */
    protected KioskKitServiceFactoryInterface _kioskKitServiceFactory;
    protected KioskKitManagerFactoryInterface _kioskKitManagerFactory;
    protected KioskKitPresentationFactoryInterface _kioskKitPresentationFactory;
    protected StoreModelCoordinatorInterface _storeModelCoordinator;
    protected StoreKitControllerFactoryInterface _storeKitControllerFactory;
    protected StoreKitDeepLinkHandlerInterface _deepLinkHandler;
    protected StoreKitIntentFactoryInterface _intentFactory;
    protected StoreKitStoreElementFactoryInterface _storeElementFactory;
    protected TaskInfoPushFactory _taskInfoPushFactory;
    protected KioskThemeInterface _kioskTheme;
    protected Drawable _itemPlaceHolderView;
    protected Drawable _bannerPlaceHolderView;

    /**
     * @return the running application
     */
    public static StoreKitApplication getInstance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set after super.onCreate.
        _instance = this;
    }

    public KioskKitServiceFactoryInterface getKioskKitServiceFactory() {
        return _kioskKitServiceFactory;
    }

    public void setKioskKitServiceFactory(KioskKitServiceFactoryInterface kioskKitServiceFactory) {
        _kioskKitServiceFactory = kioskKitServiceFactory;
    }

    public KioskKitManagerFactoryInterface getKioskKitManagerFactory() {
        return _kioskKitManagerFactory;
    }

    public void setKioskKitManagerFactory(KioskKitManagerFactoryInterface kioskKitManagerFactory) {
        _kioskKitManagerFactory = kioskKitManagerFactory;
    }

    public KioskKitPresentationFactoryInterface getKioskKitPresentationFactory() {
        return _kioskKitPresentationFactory;
    }

    public void setKioskKitPresentationFactory(KioskKitPresentationFactoryInterface kioskKitPresentationFactory) {
        _kioskKitPresentationFactory = kioskKitPresentationFactory;
    }

    public StoreModelCoordinatorInterface getStoreModelCoordinator() {
        return _storeModelCoordinator;
    }

    public void setStoreModelCoordinator(StoreModelCoordinatorInterface storeModelCoordinator) {
        _storeModelCoordinator = storeModelCoordinator;
    }

    public StoreKitControllerFactoryInterface getStoreKitControllerFactory() {
        return _storeKitControllerFactory;
    }

    public void setStoreKitControllerFactory(StoreKitControllerFactoryInterface storeKitControllerFactory) {
        _storeKitControllerFactory = storeKitControllerFactory;
    }

    public StoreKitDeepLinkHandlerInterface getDeepLinkHandler() {
        return _deepLinkHandler;
    }

    public void setDeepLinkHandler(StoreKitDeepLinkHandlerInterface deepLinkHandler) {
        _deepLinkHandler = deepLinkHandler;
    }

    /**
     * @return the factory of the intents that open the StoreKit activities
     */
    public StoreKitIntentFactoryInterface getIntentFactory() {
        // Built on the first call unless the field was already set; later calls return the same
        // object.
        if (_intentFactory == null) {
            _intentFactory = new StoreKitIntentFactory();
        }
        return _intentFactory;
    }

    /**
     * @return the factory of the views of the store elements
     */
    public StoreKitStoreElementFactoryInterface getStoreKitStoreElementFactory() {
        // Built on the first call and cached; a subclass can assign the protected field beforehand
        // to use another factory.
        if (_storeElementFactory == null) {
            _storeElementFactory = new StoreKitStoreElementFactory();
        }
        return _storeElementFactory;
    }

    /**
     * @return the factory of the download task info of the issues opened from a push
     */
    public TaskInfoPushFactory getTaskInfoPushFactory() {
        // Built on the first call and cached like the other factories.
        if (_taskInfoPushFactory == null) {
            _taskInfoPushFactory = new TaskInfoPushFactory();
        }
        return _taskInfoPushFactory;
    }

    /**
     * @return the social sharing data of the application metadata
     */
    public SocialSharingData getSocialSharingData() {
        // Not cached: each call asks the ConnectionHelper instance for this context.
        return ConnectionHelper.getInstance(this).getSocialSharingData();
    }

    /**
     * @return the theme of the kiosk (colours of the app)
     */
    public KioskThemeInterface getKioskTheme() {
        if (_kioskTheme == null) {
            // Built with this application as its context, once, on the first call.
            _kioskTheme = new KioskTheme(this);
        }
        return _kioskTheme;
    }

    /**
     * @return the XML resource with the StoreKit settings copied into the StoreKit preferences
     */
    public int getStoreKitConfigurationFile() {
        // Subclasses can override it to name another configuration resource.
        return R.xml.storekit_configuration;
    }

    public Drawable getItemPlaceHolderView() {
        if (_itemPlaceHolderView == null) {
            // The wait_cover drawable is loaded once and the same Drawable object is returned to
            // every caller.
            _itemPlaceHolderView = ContextCompat.getDrawable(this, R.drawable.wait_cover);
        }
        return _itemPlaceHolderView;
    }

    public void setItemPlaceHolderView(Drawable itemPlaceHolderView) {
        // Setting null makes the next get load wait_cover again.
        _itemPlaceHolderView = itemPlaceHolderView;
    }

    public Drawable getBannerPlaceHolderView(Context context) {
        if (_bannerPlaceHolderView == null) {
            // The context is used only while nothing is cached; later calls return the cached
            // drawable, whatever context they pass.
            _bannerPlaceHolderView = ContextCompat.getDrawable(context, R.drawable.placeholder_banner);
        }
        return _bannerPlaceHolderView;
    }

    public void setBannerPlaceHolderView(Drawable bannerPlaceHolderView) {
        // Setting null makes the next get load placeholder_banner again.
        _bannerPlaceHolderView = bannerPlaceHolderView;
    }
}
