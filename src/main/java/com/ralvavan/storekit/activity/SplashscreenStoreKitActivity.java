package com.ralvavan.storekit.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskwidgets.push.PushReceiver;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.implement.SplashscreenStoreKitController;
import com.ralvavan.storekit.listener.StoreKitControllerInitializedListener;
import com.ralvavan.storekit.util.deeplink.StoreKitDeepLinkHandler;
import com.ralvavan.utils.DialogUtils;

/**
 * Activity that is displayed just before the main activity.
 * Checks the initialization, in order to have a Main activity already initialized
 */
public abstract class SplashscreenStoreKitActivity extends AppCompatActivity implements StoreKitControllerInitializedListener {

    public static final String PUSH_INTENT_KEY = "PUSH_INTENT_KEY";
    public static final String PUSH_INTENT_ISSUE_ID_KEY = "PUSH_INTENT_ISSUE_ID_KEY";

    //Controller
    protected SplashscreenStoreKitController _splashscreenStoreKitController;

    //StorekitViewInitializer
    protected StoreKitViewInitializer _storeKitViewInitializer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildUI();
        intialized();
    }

    /**
     * Initialize the activity attributes, as well as the application, the push and Deeplinker
     */
    protected void intialized() {
        // We check if the Application class is a StoreKitApplication
        Application app = (Application) getApplicationContext();
        if (!(app instanceof StoreKitApplication)) {
            throw new RuntimeException("Your Application class should inherit from StoreKitApplication");
        }

        // We initialize the Splashscreen StoreKit Controller.
        _splashscreenStoreKitController = getSplashscreenStoreKitController();

        // We initialize the StoreKitViewInitializer.
        _storeKitViewInitializer = getStoreKitViewInitializer();

        // We initialize the Application.
        _storeKitViewInitializer.initApplication((StoreKitApplication)app);

        initializePush();

        initializeDeepLinkHandler();
    }

    /**
     * Initialize the Deeplinker
     */
    private void initializeDeepLinkHandler(){
        // We add the deep link handler
        StoreKitApplication.getInstance().setDeepLinkHandler(new StoreKitDeepLinkHandler());
    }

    /**
     * Initialize the push notification
     */
    protected void initializePush(){
        // Define the notification app name
        PushReceiver.NOTIFICATION_APP_NAME = getNotificationAppName();
        // Define the notification icon
        PushReceiver.NOTIFICATION_ICON = getNotificationDrawableResourceId();
        // Define the small notification icon
        PushReceiver.NOTIFICATION_ICON_SMALL = getSmallNotificationDrawableResourceId();
        // Define the class, which contain the method on how to launch the activity relatively to the session configuration.
        defineNoticationActivityLauncher();
        // Give the taskInfoFactory to push receiver
        PushReceiver.sTaskInfoFactory = StoreKitApplication.getInstance().getTaskInfoPushFactory();
        // Define the push receiver download params
        PushReceiver.sDownloadParams = getPushReceiverDownloadParams();
        // Define the issue manager taskInfo factory
        StoreKitApplication.getInstance().getKioskKitManagerFactory().getIssueManager().setTaskInfoFactory(StoreKitApplication.getInstance().getTaskInfoPushFactory());
    }


    protected int getSmallNotificationDrawableResourceId(){
        return R.drawable.ic_notification_small;
    }

    /**
     * To override if needed
     */
    protected int getNotificationDrawableResourceId(){
        return R.drawable.ic_notification;
    }

    /**
     * Define the download parameter of the push receiver
     */
    protected PushReceiver.PushReceiverDownloadParams getPushReceiverDownloadParams(){
        return new PushReceiver.PushReceiverDownloadParams(SourceInfo.SourceType.CONTENT, SourceInfo.SourceFormatType.AVEPDF);
    }

    /**
     * Return the app name that appears on push notification.
     */
    protected String getNotificationAppName(){
        return getResources().getString(R.string.afsmt_app_name);
    }

    /**
     * Define the activity to start when the push notification is receive, according to the different session possibility.
     */
    protected abstract void defineNoticationActivityLauncher();

    /**
     * Called to build the splashscreen UI
     */
    protected void buildUI() {
        createView();
    }

    protected abstract View createView();

    /**
     * Called to launch MainActivity
     */
    protected abstract void startMainActivity();

    /**
     * Return the SplashscreenStoreKitController
     */
    protected abstract SplashscreenStoreKitController getSplashscreenStoreKitController();

    protected abstract StoreKitViewInitializer getStoreKitViewInitializer();

    @Override
    public void storeKitControllerInitialized() {
        startMainActivity();
    }

    @Override
    public void storeKitControllerNotInitialized(ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.NoConnectionError) {
            showNoConnectionDialog(this);
        } else {
            Log.d("StoreKit", "storeKitControllerNotInitialized: " + error);
            Toast.makeText(this, R.string.offline_error_connection, Toast.LENGTH_LONG).show();

            startMainActivity();
        }
    }

    private void showNoConnectionDialog(final Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(false);
        builder.setTitle(R.string.offline_no_internet_dialog_title);
        builder.setMessage(R.string.offline_no_internet_dialog_message);
        builder.setPositiveButton(R.string.offline_no_internet_dialog_continue_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startMainActivity();
            }
        });

        builder.setNegativeButton(R.string.offline_no_internet_dialog_settings_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ctx.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });

        builder.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            _splashscreenStoreKitController.initializeConnection();
        }
    }

    @Override
    public void storeKitControllerNetworkErrorOnInitialization() {
        if (!isFinishing()) {
            DialogUtils.showSimpleDialog(this, -1, getResources().getString(R.string.network_error_initialization_dialog_title), getResources().getString(R.string.network_error_initialization_dialog_message), null);
        }
    }
}
