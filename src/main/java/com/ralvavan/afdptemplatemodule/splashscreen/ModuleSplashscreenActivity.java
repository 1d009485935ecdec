package com.ralvavan.afdptemplatemodule.splashscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.ralvavan.afdptemplatemodule.ModuleKioskApplication;
import com.ralvavan.afdptemplatemodule.R;
import com.ralvavan.afdptemplatemodule.account.AccountDialogFragment;
import com.ralvavan.afdptemplatemodule.activities.HomeKioskActivity;
import com.ralvavan.afdptemplatemodule.splashscreen.controller.SplashScreenModuleController;
import com.ralvavan.afdptemplatemodule.tracking.ModuleTrackingImpl;
import com.ralvavan.afdptemplatemodule.utils.KioskParams;
import com.ralvavan.afdptemplatemodule.utils.deeplink.ModuleDeepLinkHandler;
import com.ralvavan.afdptemplatemodule.webview.WebViewActivity;
import com.ralvavan.analyticsmanagerlibrary.DefaultAnalyticsEvent;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.framework.utils.deeplink.DeepLinkHandlerInterface;
import com.ralvavan.framework.utils.deeplink.OnDeepLinkHandledListener;
import com.ralvavan.storekit.controller.StoreKitDeepLinkHandlerInterface;
import com.ralvavan.storekit.listener.StoreKitControllerInitializedListener;
import com.ralvavan.storekit.util.deeplink.StoreKitDeepLinkUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.SafeHandler;

public class ModuleSplashscreenActivity extends AppCompatActivity implements AccountDialogFragment.OnForceLoginListener, StoreKitControllerInitializedListener, OnDeepLinkHandledListener, KioskDialogListener {

    public static final String PUSH_INTENT_KEY = "PUSH_INTENT_KEY";
    public static final String PUSH_INTENT_ISSUE_ID_KEY = "PUSH_INTENT_ISSUE_ID_KEY";
    public static final String SOCIAL_SHARING_INTENT_KEY = "SOCIAL_SHARING_INTENT_KEY";

    // Store the current time of Splashscreen creation
    protected long _timeStarted;

    protected Fragment _selectedFragment;

    protected SplashScreenModuleController _splashscreenModuleController;

    protected Handler _handler;

    private final Runnable _startHomeRunnable = new Runnable() {
        @Override
        public void run() {
            startActivity(getHomeActivityClass());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        _timeStarted = SystemClock.uptimeMillis();
        _handler = SafeHandler.getInstance().createUIHandler();

        super.onCreate(savedInstanceState);
        initialize();
    }

    /**
     * Creates the root view.<br>
     * <b>
     * This method can be overrided to change the layout.
     * </b>
     * @return the rootView of the Activity
     */
    protected View onCreateView() {
        // Inflate the content layout
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View content = inflater.inflate(R.layout.splashscreen_layout, null, false);

        if (KioskParams.isLoginForced(this)) {
            //If we force the login we load the login fragment
            _selectedFragment = AccountDialogFragment.newInstance(true);
            if (_selectedFragment != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                try {
                    fragmentManager.beginTransaction().replace(R.id.content_frame, _selectedFragment).commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return content;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getSplashscreenModuleController().isKioskInitialized()) {
            storeKitControllerInitialized();
        }
    }

    @Override
    protected void onPause() {
        _handler.removeCallbacks(_startHomeRunnable);
        super.onPause();
    }

    /**
     * Initialize Kiosk components :<br>
     * <br>
     * <b>
     * This method can be overrided if needed
     * </b>
     */
    protected void initialize() {
        // Init the Deep-link handler
        initializeDeepLink();

        getSplashscreenModuleController();

        //If it's an intent launched from notification don't set the content view
        if (!isAnIntentFromPushNotification() && !isAnIntentFromSocialSharing()) {
            setContentView(onCreateView());
        }
    }

    private void initializeDeepLink() {
        // initialize deep-link handler
        if (!getSplashscreenModuleController().isKioskInitialized()) {
            ModuleKioskApplication.getInstance().setDeepLinkHandler(new ModuleDeepLinkHandler());
        }

        // Check if the intent is a intent from social sharing
        if (StoreKitDeepLinkUtils.hasDeepLinkParams(getIntent())) {
            getIntent().putExtra(SOCIAL_SHARING_INTENT_KEY, true);
        }
    }

    /**
     * Return the Activity needed for start an Activity from a push notification
     */
    public Class getPushActivityClass() {
        return HomeKioskActivity.class;
    }

    /**
     * Return the Activity needed for start the Home Activity of the application
     */
    public Class getHomeActivityClass() {
        return HomeKioskActivity.class;
    }

    /**
     * Return the current Activity
     *
     * @return the current Activity
     */
    public Activity getCurrentActivity() {
        return this;
    }

    /**
     * Indicates if the current activity was started from a push notification
     *
     * @return true if the current activity was started from a push notification
     */
    public boolean isAnIntentFromPushNotification() {
        Bundle bundle = getIntent().getExtras();
        return bundle != null && !bundle.isEmpty() && bundle.getBoolean(PUSH_INTENT_KEY) && getSplashscreenModuleController().isKioskInitialized();
    }

    /**
     * Indicates if the current activity was started from a social share app
     *
     * @return true if the current activity was started from a social sharing
     */
    public boolean isAnIntentFromSocialSharing() {
        Bundle bundle = getIntent().getExtras();
        return bundle != null && !bundle.isEmpty() && bundle.getBoolean(SOCIAL_SHARING_INTENT_KEY) && getSplashscreenModuleController().isKioskInitialized();
    }

    protected SplashScreenModuleController getSplashscreenModuleController() {
        if (_splashscreenModuleController == null) {
            _splashscreenModuleController = createSplashscreenModuleController();
        }
        return _splashscreenModuleController;
    }

    protected SplashScreenModuleController createSplashscreenModuleController() {
        return new SplashScreenModuleController(getCurrentActivity(), this);
    }

    /**
     * Called when the storeKit has been initialized
     */
    @Override
    public void storeKitControllerInitialized() {
        // If the splashscreen is not here for a push or social sharing case, start the home activity
        if (!isAnIntentFromPushNotification() && !isAnIntentFromSocialSharing()) {
            // no login is required for this kiosk
            if (!SplashScreenModuleController.needUserConnection(getCurrentActivity())) {
                startHomeActivity();
            } else {
                addForceLoginFragment();
            }
        } else { // if not take a look to the intent data
            if (isAnIntentFromPushNotification()) {
                // if the intent create from a push notification start directly the correct activity
                startIntentFromPushNotification();
            } else {
                // handle deep link here !
                StoreKitDeepLinkHandlerInterface deepLinkHandler = ModuleKioskApplication.getInstance().getDeepLinkHandler();
                deepLinkHandler.setDialogListener(this);
                deepLinkHandler.handleDeepLink(this, getIntent().getData(), this, DeepLinkHandlerInterface.DeepLinkOrigin.deepLinkFromExternal);
            }
        }
    }

    /**
     * Called when the storekit controller has not been initialized
     */
    @Override
    public void storeKitControllerNotInitialized(ConnectionError connectionError) {
        //Do nothing
    }

    /**
     * Method called on initialization fail
     * A generic message is displayed.
     */
    @Override
    public void storeKitControllerNetworkErrorOnInitialization() {
        if (!isFinishing()) {
            String title = getResources().getString(R.string.network_error_initialization_dialog_title);
            String text = getResources().getString(R.string.network_error_initialization_dialog_message);
            DialogUtils.showSimpleDialog(ModuleSplashscreenActivity.this, -1, title, text, null);
        }
    }

    /**
     * Get the time elapsed from the onCreate method
     * @return the time elapsed
     */
    protected long getTimeElapsed() {
        long timeEnded = SystemClock.uptimeMillis();
        return timeEnded - _timeStarted;
    }

    /**
     * Shows the force login layout and initializes its skip and information views
     */
    protected void addForceLoginFragment() {
        findViewById(R.id.forceLoginLayout).setVisibility(View.VISIBLE);
        intiSkipLayout();
    }

    public void intiSkipLayout(){
        if (KioskParams.canSkipLogin(this)) {
            findViewById(R.id.skipTextView).setVisibility(View.VISIBLE);
        }
        final String url = getResources().getString(R.string.afsmt_legals_url);
        if(!TextUtils.isEmpty(url)) {
            View moreInformation = findViewById(R.id.moreInformationTextView);
            moreInformation.setVisibility(View.VISIBLE);
            moreInformation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLegalsUrl(url);
                }
            });
        }
        findViewById(R.id.skipTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_splashscreenModuleController.isKioskInitialized()) {
                    trackAndSendSkipEvent();
                    startHomeActivity();
                }

            }
        });
    }

    /**
     * Start a default activity (using an intent) with a bundle extras if it exists
     *
     * @param activityToStart is the activity class which should start
     */
    public void startActivity(Class<?> activityToStart) {
        //Prepare the intent if the application have to start
        Intent intent = new Intent(getCurrentActivity(), activityToStart);

        startActivityFromIntentWithParams(intent);
    }

    /**
     * Start the activity contained by intent parameters
     * @param intent is the intent for launch the activity
     */
    private void startActivityFromIntentWithParams(Intent intent) {

        if (getCurrentActivity().getIntent().getExtras() != null) {
            intent.putExtras(getCurrentActivity().getIntent().getExtras());
            if (!TextUtils.isEmpty(intent.getStringExtra(PUSH_INTENT_ISSUE_ID_KEY))) {
                intent.putExtra("EXTRA_ITEM_CLASS", Issue.class);
                intent.putExtra("EXTRA_ITEM_ID", intent.getStringExtra(PUSH_INTENT_ISSUE_ID_KEY));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        finish();
    }

    /**
     * Start the good activity if it was launched from a push notification
     * @return true if the start was done from a push notification
     */
    protected boolean startIntentFromPushNotification() {
        boolean hasAction = false;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && !bundle.isEmpty() && bundle.getBoolean(PUSH_INTENT_KEY)) {
            startActivity(getPushActivityClass());
            hasAction = true;
        }
        return hasAction;
    }

    /**
     * Start the HomeActivity
     */
    protected void startHomeActivity() {
        // calculate the delay before launching the next activity
        int delay = 0;
        int minDelay = getResources().getInteger(R.integer.splashscreen_minimum_delay);
        if (getTimeElapsed() < minDelay) {
            delay = (int)(minDelay - getTimeElapsed());
        }

        // Launch home activity with the calculated delay
        _handler.removeCallbacks(_startHomeRunnable);
        _handler.postDelayed(_startHomeRunnable, delay);
    }

    protected void openLegalsUrl(String url){
        if(!TextUtils.isEmpty(url)) {
            Intent webViewIntent = new Intent(this, WebViewActivity.class);
            webViewIntent.putExtra("ARG_URL", url);
            startActivityForResult(webViewIntent, 1);
        }
    }

    @Override
    public void onAccountLinked() {
        if (_splashscreenModuleController.isKioskInitialized()) {
            if (!SplashScreenModuleController.needUserConnection(getCurrentActivity())) {
                startHomeActivity();
            }
        }
    }

    @Override
    public void onAccountUnlinked() {
        if (_splashscreenModuleController.isKioskInitialized()) {
            if (!SplashScreenModuleController.needUserConnection(getCurrentActivity())) {
                startHomeActivity();
            }
        }
    }

    @Override
    public void onAccountCreated() {
        if (_splashscreenModuleController.isKioskInitialized()) {
            if (!SplashScreenModuleController.needUserConnection(getCurrentActivity())) {
                startHomeActivity();
            }
        }
    }

    @Override
    public void onDeepLinkHandled(Intent intentToStart) {
        if (intentToStart != null) {
            startActivity(intentToStart);
            finish();
        }
        else {
            startHomeActivity();
        }
    }

    @Override
    public void onDismiss(Bundle dialogResult) {

    }

    @Override
    public void showInfoDialog(int resourceIconID, String title, String content, DialogUtils.SimpleQuestionListener dialogListener) {
        DialogUtils.showSimpleQuestionDial(this, R.style.ThemeLightAlertDialog, 0, title, content, getString(R.string.afdpkw_dialog_yes), getString(R.string.afdpkw_dialog_no), dialogListener, null);
    }

    public void trackAndSendSkipEvent() {
        DefaultAnalyticsEvent analyticsEvent = new DefaultAnalyticsEvent()
                .putProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.ACTION, ModuleTrackingImpl.ModuleTrackingType.va_skipLogin.name())
                .putProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.CATEGORY, "va_account_event");

        ModuleKioskApplication.getInstance().getKioskControllerFactory().getAnalyticsController().trackLogin(analyticsEvent);
        ModuleKioskApplication.getInstance().getKioskControllerFactory().getAnalyticsController().sendEvent(analyticsEvent);
    }


}
