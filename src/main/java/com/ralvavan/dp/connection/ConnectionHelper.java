package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.education.model.EducationData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.exception.CertificateNotFoundException;
import com.ralvavan.dp.connection.exception.ConnectionHelperNotInitializedException;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.FeaturedItemInfoListener;
import com.ralvavan.dp.connection.listener.NavigationMenuListener;
import com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.OnIssuesInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.OnRequestSentListener;
import com.ralvavan.dp.connection.listener.ResumeListener;
import com.ralvavan.dp.connection.listener.UpdateUserRightsListener;
import com.ralvavan.dp.connection.listener.VoucherListener;
import com.ralvavan.dp.connection.listener.account.AccountMetadatasListener;
import com.ralvavan.dp.connection.listener.account.LookUpAccountListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.listener.account.OnResetPasswordListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.account.RemoteUserDataInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.category.AllCategoriesListener;
import com.ralvavan.dp.connection.listener.category.CategoriesByIdsListener;
import com.ralvavan.dp.connection.listener.category.CategoryByIdListener;
import com.ralvavan.dp.connection.listener.category.CategorySearchListener;
import com.ralvavan.dp.connection.listener.category.IssuesByIdListener;
import com.ralvavan.dp.connection.listener.category.ItemsForCategoryListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesWithSimpleQueryListener;
import com.ralvavan.dp.connection.listener.issue.AllTitlesIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.listener.issue.IssueSearchListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.PurchasedIssuesListener;
import com.ralvavan.dp.connection.listener.issue.ResetPurchasesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.issue.SourceListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUpdateListener;
import com.ralvavan.dp.connection.listener.product.ProductsInfoListener;
import com.ralvavan.dp.connection.listener.storemodel.StoreModelInfoListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesPaginatedListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.listener.title.TitleListener;
import com.ralvavan.dp.connection.listener.title.TitleSearchListener;
import com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.Kyashu;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.connection.model.SocialSharingData;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.connection.model.certificate.ApplicationLicenceInfo;
import com.ralvavan.dp.connection.model.certificate.AssetInfo;
import com.ralvavan.dp.connection.model.certificate.Certificate;
import com.ralvavan.dp.connection.model.certificate.CertificateInfo;
import com.ralvavan.dp.connection.model.product.ProductType;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.connection.model.storemodel.StoreModelInfo;
import com.ralvavan.dp.connection.request.manager.CategoryRequestManager;
import com.ralvavan.dp.connection.request.manager.FeaturedItemRequestManager;
import com.ralvavan.dp.connection.request.manager.IssueRequestManager;
import com.ralvavan.dp.connection.request.manager.LibraryRequestManager;
import com.ralvavan.dp.connection.request.manager.PurchaseRequestManager;
import com.ralvavan.dp.connection.request.manager.RemoteUserDataRequestManager;
import com.ralvavan.dp.connection.request.manager.SearchRequestManager;
import com.ralvavan.dp.connection.request.manager.StoreModelRequestManager;
import com.ralvavan.dp.connection.request.manager.TitleRequestManager;
import com.ralvavan.dp.connection.utils.CertificateUtils;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.web.HTTPRequest;
import com.ralvavan.utils.zave.ZavePart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Sequence to use ConnectionHelper.
 *
 * Get an instance of ConnectionHelper: -
 * connectionHelper = ConnectionHelper.getInstance(context)
 *
 * Initialize the instance with a local certificate json, stored in your
 * assets for example. - connectionHelper.initialize("file:///android_asset/certif.json"
 * , new OnConnectionHelperInitializedListener(){ ...
 * onConnectionHelperInitialized(boolean isInitialized){ } });
 */
public final class ConnectionHelper {
    public static final String ACTION_DPCONNECTION_SERVER_CONNECTIVITY = "error503Intent";
    public static final String SERVER_AVAILABLE = "serverAvailable";

	private static Context _context;

    // The handler for delays for pings.
    private static final Handler sHandler = SafeHandler.getInstance().createHandler();
    private static ConnectionHelper sInstance = null;
    private static Handler sThreadHandler;
    private static boolean sThreadHandlerInitialized = false;

	public static ConnectionHelper getInstance(Context c) {
		if (sInstance == null) {
			sInstance = new ConnectionHelper(c.getApplicationContext());
		}
		return sInstance;
	}

    public static void initHandler() {
        //Force init here
        sHandler.getLooper();
        if (!sThreadHandlerInitialized) {
            sThreadHandlerInitialized = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    sThreadHandler = new Handler();
                    Looper.loop();
                }
            }).start();
        }
    }

	/**
	 * Set this member to true if you want to activate logs for ConnectionHelper.
	 */
	public static boolean LOG_ENABLE = false;

	/**
	 * Set this member to true if you want to activate debug logs for
	 * ConnectionHelper.
	 */
	public static final boolean DEBUG_ENABLE = false;

	/**
	 * Debug\log identifier.
	 */
	private static final String LOG_TAG = "DPConnection";

	public static final String ISSUE_KIND_DEFAULT = "DEFAULT";
	public static final String ISSUE_KIND_MULTIPART = "MULTI_PART";

	// region Members

	/**
	 * Represents the portal certificate.
	 */
	private Certificate _certificate;

	/**
	 * A flag to indicate if the connection helper is initialized correctly.
	 */
	private boolean _isInitialized;

	/**
	 * Represents the listener for ConnectionHelper initialization.
	 */
	private OnConnectionHelperInitializedListener _onConnectionHelperInitializedListener;

	/**
	 * Represents the listener to notify connection helper is established.
	 */
	private OnConnectionEstablishedListener _connectionEstablishedListener;

	/**
     * Contains all the Error messages that DPConnection can send.<br>
	 * Represents the error factory to use with ConnectionHelper. The factory is
	 * initialized in the constructor.
	 */
	private ConnectionErrorFactory _errorFactory;

	/**
	 * Allows to initialize ConnectionHelper in sync with the portal
	 * certificates.
	 */
	private DataHelper _sharedDataHelper;

	/**
	 * Managed all the requests sent with ConnectionHelper.
	 */
	private ConnectionManager _connectionManager;

	/**
	 * Access user data informations.
	 */
	private UserData _userData;

	/**
	 * Access portal data.
	 */
	private ApplicationData _applicationSettings;

	/**
	 * Access device informations.
	 */
	private DeviceInfo _deviceInfo;

	/**
	 * Access portal session informations.
	 */
	private SessionManager _sessionManager;

	/**
	 * Request manager for account.
	 */
	private AccountRequestManager _accountRequestManager;

	/**
	 * Request manager for categories.
	 */
	private CategoryRequestManager _categoryRequestManager;

	/**
	 * Request manager for issues.
	 */
	private IssueRequestManager _issueRequestManager;

	/**
	 * Request manager for feature items
	 */
	private FeaturedItemRequestManager _featuredItemRequestManager;

	/**
	 * Request manager for library
	 */
	private LibraryRequestManager _libraryRequestManager;

	/**
	 * Request manager for notifications
	 */
	private NotificationRequestManager _notificationRequestManager;

	/**
	 * Request manager for purchase
	 */
	private PurchaseRequestManager _purchaseRequestManager;

	/**
	 * Request manager for remote user data
	 */
	private RemoteUserDataRequestManager _remoteUserDataRequestManager;

	/**
	 * Request manager for search
	 */
	private SearchRequestManager _searchRequestManager;

	/**
	 * Request manager for store models
	 */
	private StoreModelRequestManager _storeModelRequestManager;

	/**
	 * Request manager for titles
	 */
	private TitleRequestManager _titleRequestManager;

    /**
     * Delay between two demo notifications. Starts just above 5 minutes and
     * shrinks down to 1 minute.
     */
    private static long sDemoCheckerDisplayTime = 300001;
    private DemoListener _demoListener;

    private static boolean sIsServerAvailable = true;
	private static String sCertificatePath = null;

	/**
	 * Inner class used to initialize ConnectionHelper with the portal
	 * certificate.
	 */
	private class DataHelper {
		/**
		 * Method used to know if the helper is initialized.
		 *
		 * @return True if the helper is correctly initialized. Else false.
		 */
		private boolean isready() {
            return _certificate != null;
        }

		/**
		 * Initialize the helper with the default certificate.
		 *
		 * @param context   The context.
		 * @throws CertificateNotFoundException
		 */
		private void init(Context context) throws CertificateNotFoundException {
			initWithPath(context, null);
		}

		/**
		 * Initialize the helper with a certificate file path.
		 *
		 * @param path The certificate path, null for the default certificate.
		 * @throws CertificateNotFoundException
		 */
        private void initWithPath(Context context, String path) throws CertificateNotFoundException {
            CertificateInfo certificateInfo = CertificateUtils.initWithPath(context, path);
            _certificate = new Certificate(certificateInfo);
		}

		/**
		 * Get all applications SKU.
		 *
		 * @return A list of applications SKU.
		 */
		private List<String> getApplicationLicences() {
			List<String> licences = new ArrayList<>();

			if (_certificate != null
					&& !_certificate.getApplicationDetailInfo().isEmpty()) {
				for (ApplicationLicenceInfo licence : _certificate
                        .getApplicationDetailInfo().get(0).getApplicationLicencesInfo()) {
					licences.add(licence.getSku());
				}
			}

			return licences;
		}

		/**
		 * Know if specific asset for branding is activated i portal.
		 *
		 * @return True if specific asset for branding is activated i portal.
		 *         Else Faalse.
		 */
		private boolean noBrandingPoweredBy() {
			if (_certificate != null
					&& !_certificate.getApplicationDetailInfo().isEmpty()) {

				for (AssetInfo asset : _certificate.getApplicationDetailInfo()
                        .get(0).getAssetsInfo()) {
					if (asset.getSku().contains("com.ralvavan.nobranding")) {
						return true;
					}
				}
			}

			return false;
		}
	}

	/**
	 * Pings the portal core url. While the server answers 503, a new ping is
	 * posted.
	 */
    private Runnable _pingServerRunnable = new Runnable() {

        @Override
        public void run() {
            HTTPRequest ping = new HTTPRequest(_certificate.getCoreUrl());
            ping.connect();
            if (ping.getHttpResponseCode() == 503) {
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
						postPingServerRunnable();
					}
				});
			} else {
				notifyServerAvailable(true);
			}
		}
	};

	// endregion

	// region Constructor
	private ConnectionHelper(Context c) {
		_context = c;
		_isInitialized = false;
		_onConnectionHelperInitializedListener = null;
		_connectionEstablishedListener = null;
		_errorFactory = ConnectionErrorFactory.getInstance(c);

		_sharedDataHelper = new DataHelper();

		_connectionManager = ConnectionManager.getInstance(c);
		_userData = _connectionManager.getUserData();
		_applicationSettings = _connectionManager.getApplicationData();
		_deviceInfo = _connectionManager.getDeviceInfo();
		_sessionManager = _connectionManager.getSessionManager();

		// Create request managers.
		_accountRequestManager = new AccountRequestManager(_connectionManager);
		_categoryRequestManager = new CategoryRequestManager(_connectionManager);
        _issueRequestManager = new IssueRequestManager(_connectionManager,
                _context);
		_featuredItemRequestManager = new FeaturedItemRequestManager(
				_connectionManager, _context);
		_libraryRequestManager = new LibraryRequestManager(_connectionManager);
		_notificationRequestManager = new NotificationRequestManager(
				_connectionManager);
		_purchaseRequestManager = new PurchaseRequestManager(_connectionManager);
		_remoteUserDataRequestManager = new RemoteUserDataRequestManager(
				_connectionManager);
		_searchRequestManager = new SearchRequestManager(_connectionManager);
		_storeModelRequestManager = new StoreModelRequestManager(
				_connectionManager, _context);
		_titleRequestManager = new TitleRequestManager(_connectionManager);

		initialize(sCertificatePath, null);
	}

	public static void setCertificatePath(String path) {
		sCertificatePath = path;
	}

	/**
	 * Initializes certificate in the background thread.
	 *
     * @param onConnectionHelperInitializedListener Listener to know when initialize is completed.
     */
	private void initialize(
			OnConnectionHelperInitializedListener onConnectionHelperInitializedListener) {
		initialize(null, onConnectionHelperInitializedListener);
	}

	/**
	 * Initializes certificate in the background thread.
	 *
	 * @param certificatePath                       Assets url to use as certificate. Null value to uses the default certificate.
     * @param onConnectionHelperInitializedListener Listener to know when initialize is completed.
     */
    public void initialize(final String certificatePath, final OnConnectionHelperInitializedListener onConnectionHelperInitializedListener) {

        BaseAsyncTask<Void,Void,Boolean> initializeAsyncTask = new BaseAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                if (certificatePath != null) {
                    _sharedDataHelper.initWithPath(_context, certificatePath);
                } else {
                    _sharedDataHelper.init(_context);
                }
                return _sharedDataHelper.isready();
            }

            @Override
            protected void onPostExecute(Boolean isInitialized) {
                super.onPostExecute(isInitialized);
                _isInitialized = isInitialized;
                if (_isInitialized) {
                    startDemoChecker();
                }
                if (onConnectionHelperInitializedListener != null) {
                    onConnectionHelperInitializedListener.onConnectionHelperInitialized(_isInitialized);
                } else if (_onConnectionHelperInitializedListener != null) {
                    _onConnectionHelperInitializedListener.onConnectionHelperInitialized(_isInitialized);
                }
            }
        };
        initializeAsyncTask.submit();
    }

	/**
	 * Returns true is initialized completed.
	 *
	 * @return True is initialized completed.
	 */
	public boolean isInitialized() {
		return _isInitialized;
	}

	/**
	 * Sets a listener for ConnectionHelper initialization.
	 *
	 * @param onConnectionHelperInitializedListener Listener.
     */
	public void setOnConnectionHelperInitializedListener(
			OnConnectionHelperInitializedListener onConnectionHelperInitializedListener) {
		_onConnectionHelperInitializedListener = onConnectionHelperInitializedListener;
	}

	/**
	 * Gets initialization listener.
	 *
	 * @return Listener for ConnectionHelper initialization.
     */
	@Nullable
	public OnConnectionHelperInitializedListener getConnectionHelperInitializedListener() {
		return _onConnectionHelperInitializedListener;
	}

	// endregion

	// region Demo Checker management
	private void startDemoChecker() {
		// Start display demo rules if the ConnectionHelper is not initialized
		// with a valid licence.
		if (!ConnectionGlobals.APPLICATION_LICENCE_TYPE.isEmpty()) {
			List<String> licencesSku = _sharedDataHelper.getApplicationLicences();

			boolean isValidLicenceFinded = false;
			for (String licenceSku : licencesSku) {
				for (String authorizedLicence : ConnectionGlobals.APPLICATION_LICENCE_TYPE) {
					if (licenceSku.equals(authorizedLicence)) {
						isValidLicenceFinded = true;
					}
				}
			}

			if (!isValidLicenceFinded) {
				triggerDemoChecker(true);
            }

        }
    }

	private void triggerDemoChecker(boolean startImmediately) {
        long triggerDelay = 0L;
        if (!startImmediately) {
            triggerDelay = sDemoCheckerDisplayTime;
        }
		
		sHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (sDemoCheckerDisplayTime > 300000) {
					sDemoCheckerDisplayTime = 300000;
				} else if (sDemoCheckerDisplayTime == 300000) {
					sDemoCheckerDisplayTime = 120000;
				} else if (sDemoCheckerDisplayTime == 120000) {
					sDemoCheckerDisplayTime = 60000;
				}				
		        if (_demoListener != null) {
		            _demoListener.onDemoEnabled();
		        }

				triggerDemoChecker(false);
			}
		}, triggerDelay);
	}
	
	/**
	 * Define the listener to catch that the app is on demo
	 *
     * @param demoListener Listener to know when demo is enabled
     */
	public final void setDemoListener(
            DemoListener demoListener) {
        this._demoListener = demoListener;
    }
	// endregion

	// region Listeners management.
	/**
	 * Simple setter for the connection established listener.
	 * 
	 * @param connectionEstablishedListener
	 *            Listener used to notify connection to ConnectionHelper is
	 *            established.
	 */
	public void setOnConnectionEstablishedListener(
			OnConnectionEstablishedListener connectionEstablishedListener) {
		_connectionEstablishedListener = connectionEstablishedListener;
	}

	/**
	 * The request sent listener is currently ignored.
	 * 
	 * @param onRequestSentListener
	 *            Listener for requests sent through urls other than the
	 *            default portal core url.
	 */
	public void setOnRequestSentListener(
			OnRequestSentListener onRequestSentListener) {
	}

	// endregion

	// region Getters for user data, application settings, device settings.
	public UserData getUserData() {
		return _userData;
	}

	public EducationData getEducationData() {
		return _applicationSettings.getEducationData();
	}

	public AnnotationData getAnnotationData() {
		return _applicationSettings.getAnnotationData();
	}

	@NonNull
	public SocialSharingData getSocialSharingData() {
		return _applicationSettings.getSocialSharingData();
	}

	@NonNull
	public ApplicationData getApplicationData() {
		return _applicationSettings;
	}

	public ApplicationData.LibraryMode getLibraryMode() {
		return _applicationSettings.getLibraryMode();
	}

	/**
	 * To identify if the certificate is a WebDPS or a MobileApps version.
	 *
	 * @return portalType (WebDPS or MobileApps).
	 */
	public final Certificate.PortalType getPortalType() {
		checkIntegrity();

		return _certificate.getPortal();
	}

	/**
	 * WARNING : Before using this method, be sure that the helper is
	 * initialized (isInitialized()). This method is used to verify if we can
	 * or not drop the "Powered by" logo.
	 *
	 * @return Return true if logo should not be displayed.
	 */
	public boolean noBrandingPoweredBy() {
		checkIntegrity();

		return _sharedDataHelper.noBrandingPoweredBy();
	}

	/**
	 * This method checks that the initialization of the ConnectionHelper is
	 * complete before executing the calling method. If this is no the case, a
	 * ConnectionHelperNotInitializedException exception is thrown.
	 */
    private void checkIntegrity() throws ConnectionHelperNotInitializedException {
        if (!_isInitialized) {
            throw new ConnectionHelperNotInitializedException(
                    "ConnectionHelper is not initialized.");
        }
    }

    public boolean isTester() {
        return _deviceInfo.isTester();
    }

    // endregion

    // region Error management.
    /**
     * Simple getter for errors management factory.
     *
     * @return Error management factory.<br>
     * Contains all the Error messages that DPConnection can send.
     */
    public ConnectionErrorFactory getErrorFactory() {
        return _errorFactory;
    }

    // endregion

    // region Server TimeStamp management
    /**
     * Getter for the server time offset.
     *
     * @return the server time offset
     */
    public long getServerTimeOffset() {
        return _connectionManager.getServerTimeOffset();
    }

    public long getServerTimeStamp() {
        return _connectionManager.getServerTimestamp();
    }

    public long getRelativeUTC() {
        return _connectionManager.getRelativeUTC();
    }

    // endregion

    // region Session management.
    /**
     * Allows to know if a portal session is currently opened.
     *
     * @return True if a portal session is currently opened. Else false.
     */
    public boolean hasSessionOpen() {
        return _sessionManager.hasSessionOpen();
    }

    /**
     * Closes current session.
     */
    public void closeSession() {
        _sessionManager.invalidateSession();
    }

    // endregion

    // region Application Paused / Resumed Management
    public void notifyApplicationPaused() {
    }

    public void notifyApplicationResumed(
            @NonNull final ResumeListener listener) {

        if (hasSessionOpen() && _userData.isLinked()) {
            checkUserRemoteLogout(listener);
        }
    }

	/**
	 * Check to see if we were logged out from another device.
	 * 
	 * @param listener
	 *            Listener used to notify that the user has been remotely
	 *            disconnected.
	 */
    private void checkUserRemoteLogout(@NonNull final ResumeListener listener) {
        _sessionManager.getSessionRequestManager().requestApplicationMetadata(
                new Callback<Void>() {

                    @Override
                    public void callback(@Nullable Void result,
                            int outputFlags, @NonNull ConnectionError error) {
                        handleError(error);
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoServerConnectionError) {
                            listener.onAccountRemotelyDisconnected();
                        }
                    }

                });
    }

	// endregion

	// region Server Connectivity Management
	/**
	 * Handles an error: checks if this is a 503 error and notifies if needed.
	 * 
	 * @param error
	 *            The error.
	 */
    private void handleError(@NonNull ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.ServerError503) {
            notifyServerAvailable(false);
            postPingServerRunnable();
        } else {
            notifyServerAvailable(true);
        }
    }

    public static boolean isServerAvailable() {
        return sIsServerAvailable;
    }

	/* Variables for ping time gestion */
    private static final int LOWER_PING_DURATION = 5000;
    private static final int HIGHER_PING_DURATION = 10000;

	/**
	 * Pings the server with random time between LOWER_PING_DURATION and
	 * HIGHER_PING_DURATION.
	 */
	public void postPingServerRunnable() {
		
		int time = (int)(Math.random() * LOWER_PING_DURATION) + LOWER_PING_DURATION;
		
		if (sThreadHandler != null) {
			sThreadHandler.removeCallbacks(_pingServerRunnable);
			sThreadHandler.postDelayed(_pingServerRunnable, time);
		}
	}

	/**
	 * Notifies the DPLibrary that the server is (un)available.
	 * 
	 * @param available
	 *            True if the server is available, false otherwise.
	 */
	private static void notifyServerAvailable(boolean available) {
        if (sIsServerAvailable != available) {
            sIsServerAvailable = available;
            Bundle extras = new Bundle();
			extras.putBoolean(SERVER_AVAILABLE, available);
			sendConnectivityBroadcast(extras);
		}
	}

	/**
	 * Sends a broadcast for connectivity notifications.
	 */
	private static void sendConnectivityBroadcast(Bundle extras) {
		Intent intent = new Intent(ACTION_DPCONNECTION_SERVER_CONNECTIVITY);

		// Add the extras.
		intent.putExtras(extras);

		// Send the broadcast.
		LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
	}

	// endregion

	// region Account Management

	/**
	 * @see #createAccountWithUser(String, String, Account.ConnectionType, Map,
	 *      boolean, OnAccountCreationListener)
	 */
	public void createAccountWithUser(String username, String password,
			boolean sendEmailValidation,
			OnAccountCreationListener accountCreationListener) {
        createAccountWithUser(username, password,
                Account.ConnectionType.AvePublishingType, sendEmailValidation,
                accountCreationListener);
	}

	/**
	 * @see #createAccountWithUser(String, String, Account.ConnectionType, Map,
	 *      boolean, OnAccountCreationListener)
	 */
	public void createAccountWithUser(String username, String password,
			Account.ConnectionType connectionType, boolean sendEmailValidation,
			OnAccountCreationListener accountCreationListener) {

		this.createAccountWithUser(username, password, connectionType, null,
                sendEmailValidation, accountCreationListener);
	}

	/**
	 * Method to create an account.
	 * 
	 * @param username
	 *            Username to create
	 * @param password
	 *            Password for the user to create
	 * @param metaDatas
	 *            metaDatas that can be associated with the user if we want
     * @param connectionType The connection type.
     * @param sendEmailValidation Need to be true if you are using mail format.
     * @param accountCreationListener Response Listener.
     */
	public void createAccountWithUser(String username, String password,
			Account.ConnectionType connectionType, Map<String, Object> metaDatas,
			boolean sendEmailValidation,
			OnAccountCreationListener accountCreationListener) {
		// Create the account.
        _accountRequestManager.createAccountWithUser(username, password,
                connectionType, metaDatas, sendEmailValidation,
                new Callback<Void>() {
                    @Override
                    public void callback(@Nullable Void result,
                            int outputFlags, @NonNull ConnectionError error) {
                        handleError(error);

                        if (accountCreationListener != null) {
                            accountCreationListener
                                    .onAccountCreationFinished(error);
                        }
                    }
                });
	}

	/**
     * Method to know if a user can create an account.
     */
    public void lookupUser(String username,
            LookUpAccountListener lookUpAccountListener) {
        lookupUser(username, Account.ConnectionType.AvePublishingType,
                lookUpAccountListener);
    }

    /**
     * @see #lookupUser(String, LookUpAccountListener)
     */
    public void lookupUser(String username, Account.ConnectionType connectionType,
            LookUpAccountListener lookUpAccountListener) {

        _accountRequestManager.lookupUser(username, connectionType,
                new Callback<Void>() {
                    @Override
                    public void callback(@Nullable Void result,
                            int outputFlags, @NonNull ConnectionError error) {
                        handleError(error);
                        if (lookUpAccountListener != null) {
                            lookUpAccountListener
                                    .onLookUpAccountFinished(error);
                        }
                    }
                });
    }

	/**
     * Allow to reset user password.
     *
     * @param username            User username.
     * @param resetPasswordListener Reset password listener.
     */
    public void resetUserPassword(@NonNull String username,
            final OnResetPasswordListener resetPasswordListener) {
        _accountRequestManager.resetUserPassword(username,
                new Callback<Void>() {
                    @Override
                    public void callback(@Nullable Void result,
                            int outputFlags, @NonNull ConnectionError error) {

                        if (resetPasswordListener != null) {
                            resetPasswordListener.onResetPassword(error);
						}
					}
				});
	}

	/**
	 * Login by linking user and device.
	 * 
	 * @see #unlinkDeviceWithUser(String, String, OnAccountUnlinkedListener)
	 */
    public void linkDeviceWithUser(@NonNull String username,
            @Nullable final String password,
            @Nullable final OnAccountLinkedListener onAccountLinkedListener) {
        this.linkDeviceWithUser(username, password,
                Account.ConnectionType.AvePublishingType, onAccountLinkedListener);
    }

    /**
     * Login by linking user and device.
     *
     * @param username                The username.
     * @param password                The password.
     * @param connectionType          The type.
     * @param onAccountLinkedListener Listener used to notify login result.
     */
    public void linkDeviceWithUser(@NonNull String username,
            @Nullable final String password,
            final @NonNull Account.ConnectionType connectionType,
            @Nullable final OnAccountLinkedListener onAccountLinkedListener) {

        _accountRequestManager.linkDeviceWithUser(username, password,
                connectionType, new Callback<Void>() {
                    @Override
                    public void callback(@Nullable Void result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (onAccountLinkedListener != null) {
                            onAccountLinkedListener.onAccountLinked(error);
                        }
                    }
                });
    }

    /**
     * Unlink current device identifier from user account.
     *
     * @param username                  The username to unlink.
     * @param password                  The user's password.
     * @param onAccountUnlinkedListener Listener used to notify unlink result.
     */
    public void unlinkDeviceWithUser(@NonNull String username,
            @Nullable String password,
            @Nullable OnAccountUnlinkedListener onAccountUnlinkedListener) {
        this.unlinkDeviceWithUser(username, password,
                Account.ConnectionType.AvePublishingType, onAccountUnlinkedListener);
    }

    /**
     * Unlink current device identifier from user account.
     *
     * @param username                  The username to unlink.
     * @param password                  The user's password.
     * @param connectionType            The connection type.
     * @param onAccountUnlinkedListener Listener used to notify unlink result.
     */
    public void unlinkDeviceWithUser(@NonNull String username,
            @Nullable String password, @Nullable Account.ConnectionType connectionType,
            @Nullable final OnAccountUnlinkedListener onAccountUnlinkedListener) {

        _accountRequestManager.unlinkDeviceWithUser(username, password,
                connectionType, new Callback<Void>() {
                    @Override
                    public void callback(@Nullable Void result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (onAccountUnlinkedListener != null) {
                            onAccountUnlinkedListener.onAccountUnlinked(error);
                        }
                    }
                });
    }

    /**
     * Retrieves the metadata of the current account.
     *
     * @param accountMetadatasListener Listener used to notify user metadatas result.
     */
    public void getAccountMetadatas(
            @Nullable final AccountMetadatasListener accountMetadatasListener) {

        _accountRequestManager.requestAccountMetadata(new Callback<Void>() {

            @Override
            public void callback(@Nullable Void result, int outputFlags,
                    @NonNull ConnectionError error) {

                handleError(error);

                if (accountMetadatasListener != null) {
                    accountMetadatasListener
                            .onAccountMetadatasRetrieved(
                                    error,
                                    ConnectionHelper.this._userData
                                            .getAccount().getMetadata());
                }
            }
        });
    }

	/**
	 * @param updateUserRightsListener
	 *            Listener used to get update rights result.
	 */
    public void updateUserRights(
            @Nullable final UpdateUserRightsListener updateUserRightsListener) {

        _accountRequestManager.updateRights(new Callback<Void>() {

            @Override
            public void callback(@Nullable Void result, int outputFlags,
                    @NonNull ConnectionError error) {

                handleError(error);

                if (updateUserRightsListener != null) {

                    updateUserRightsListener
                            .onUserRightsUpdated(ConnectionError
                                    .isSuccess(error));
                }
            }
        });
    }

    // endregion

    // region Category Management.

    /**
     * This methods is used to retrieve all the categories for an application.
     *
     * @param categoriesListener Categories listener for get all categories response.
     */
    public void getAllCategories(
            @Nullable final AllCategoriesListener categoriesListener) {

        _categoryRequestManager
                .getAllCategories(
						2, null,
                        new Callback<List<CategoryInfo>>() {

                            @Override
                            public void callback(
                                    @Nullable List<CategoryInfo> result,
                                    int outputFlags, @NonNull ConnectionError error) {

                                handleError(error);

                                if (categoriesListener != null) {
                                    categoriesListener
                                            .onAllCategoriesFinished(result,
                                                    error);
                                }
                            }
                        });
    }

    /**
     * Method to get a category information with a category id.
     *
     * @param categoryId            Category identifier.
     * @param categoryByIdListener Listener used to get category by Id response.
     */
    public void getCategoryById(@NonNull String categoryId,
            @Nullable final CategoryByIdListener categoryByIdListener) {

        _categoryRequestManager
                .getCategoryById(
                        2, null,
                        categoryId, new Callback<CategoryInfo>() {

                            @Override
                            public void callback(
                                    @Nullable CategoryInfo categoryInfo,
                                    int outputFlags, @NonNull ConnectionError error) {

                                handleError(error);

                                if (categoryByIdListener != null) {
                                    categoryByIdListener
                                            .onCategoryByIdFinished(
                                                    categoryInfo, error);
                                }
                            }
                        });
    }

    /**
     * Method to get a categories information with a categories id.
     *
     * @param categoriesIds            Ids of the categories you want to retrieve.
     * @param categoriesByIdsListener Listener used to get categories by Ids response.
     */
    public void getCategoriesByIds(@NonNull List<String> categoriesIds,
            @Nullable final CategoriesByIdsListener categoriesByIdsListener) {

        _categoryRequestManager
                .getCategoriesByIds(
                        2, null,
                        categoriesIds, new Callback<List<CategoryInfo>>() {

                            @Override
                            public void callback(
                                    @Nullable List<CategoryInfo> result,
                                    int outputFlags, @NonNull ConnectionError error) {

                                handleError(error);

                                if (categoriesByIdsListener != null) {

                                    categoriesByIdsListener
                                            .onCategoriesByIdsFinished(
                                                    result, error);
                                }
                            }
                        });
    }

    /**
     * This method can be used to retrieve all the issues and/or the titles for
     * a category.
     *
     * @param categoryId                  Identifier of the category.
     * @param groupByFields               Group by fields.
     * @param offset                      The offset where the results are relying on.<br>
     * @param limit                       The maximum number of elements that DPConnection has to retrieve.<br>
     * @param isIncludeAll                Include all sub items.
     * @param issueAvailability           The issue availability.
     * @param itemsType                   Specific type of items to be retrieved, may be ALL, ISSUE, TITLE, or SUBCATEGORY
     * @param issuesForCategoryByIdListener Listener used to notify result.
     */
    public void getItemsForCategoryWithId(@NonNull String categoryId,
            @Nullable Map<String, Object> groupByFields, int offset, int limit,
            boolean isIncludeAll,
            @NonNull ConnectionGlobals.IssueAvailability issueAvailability,
			ConnectionGlobals.CategoryItemsType itemsType,
            @Nullable final ItemsForCategoryListener issuesForCategoryByIdListener) {

        _categoryRequestManager.getCategoryItems(
                2, null, categoryId,
                groupByFields, limit, offset, isIncludeAll, issueAvailability,
                new Callback<List<CategoryRequestManager.CategoryItemsResult>>() {
                    @Override
                    public void callback(@Nullable List<CategoryRequestManager.CategoryItemsResult> result, int outputFlags,
                            @NonNull ConnectionError error)
                    {
                        handleError(error);

                        if (issuesForCategoryByIdListener != null)
                        {
                            if (!ConnectionError.isSuccess(error)) {
                                issuesForCategoryByIdListener.onError(error);
                            } else {
                                CategoryRequestManager.CategoryItemsResult categoryItemsResult = result.get(0);
                                boolean isIssueTypeAllowed = itemsType == ConnectionGlobals.CategoryItemsType.ALL || itemsType == ConnectionGlobals.CategoryItemsType.ISSUE;
                                boolean isTitleTypeAllowed = itemsType == ConnectionGlobals.CategoryItemsType.ALL || itemsType == ConnectionGlobals.CategoryItemsType.TITLE;
                                boolean isCateogoryTypeAllowed = itemsType == ConnectionGlobals.CategoryItemsType.ALL || itemsType == ConnectionGlobals.CategoryItemsType.SUBCATEGORY;

                                 if (!categoryItemsResult.getIssues().isEmpty() && isIssueTypeAllowed) {
                                     issuesForCategoryByIdListener.onIssuesForCategoryFinished(
                                             categoryItemsResult.getIssues(), categoryItemsResult.getCategories(), null, error);
                                } else if (!categoryItemsResult.getTitles().isEmpty() && isTitleTypeAllowed) {
                                     issuesForCategoryByIdListener.onTitlesForCategoryFinished(
                                             categoryItemsResult.getTitles(), categoryItemsResult.getCategories(), null, error);
                                } else if (!categoryItemsResult.getCategories().isEmpty() && isCateogoryTypeAllowed) {
                                     issuesForCategoryByIdListener.onSubcategoriesForCategoryFinished(
                                             categoryItemsResult.getCategories(), null, error);
                                } else {
                                     issuesForCategoryByIdListener.onNoItems(null, error);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * This method can be used to retrieve the menu, to display in your
     * UI-Components, like list, grids or navigation drawer.
     *
     * @param listener Listener used to notify result.
     */
    public void getNavigationMenu(@Nullable final NavigationMenuListener listener) {

        _categoryRequestManager.getNavigationMenu(
				2, null,
                new Callback<List<CategoryInfo>>() {

                    @Override
                    public void callback(@Nullable List<CategoryInfo> result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (listener != null) {
                            listener.onNavigationMenuRetrieved(result, error);
                        }
                    }
                });
    }

    // endregion

    // region Search Management.

    /**
     * Method used to search categories.
     *
     * @param searchTerm     Search term used for the research query.
     * @param groupByFields  Group by fields.
     * @param searchListener Listener for search categories response.
     */
    public void searchCategoriesWithTerm(@NonNull String searchTerm,
            @Nullable Map<String, Object> groupByFields,
            @Nullable final CategorySearchListener searchListener) {

        _searchRequestManager.searchCategories(
                2, null, searchTerm, groupByFields,
                new Callback<List<CategoryInfo>>() {

                    @Override
                    public void callback(@Nullable List<CategoryInfo> result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (searchListener != null) {
                            searchListener.onSearchFinished(result, error);
                        }
                    }
                });
    }

    /**
     * Method used to search titles.
     *
     * @param searchTerm           Search term used for the research query.
     * @param groupByFields        Group by fields.
     * @param searchTitlesListener Listener for search titles response.
     */
    public void searchTitlesWithTerm(@NonNull String searchTerm,
            @Nullable Map<String, Object> groupByFields,
            @Nullable final TitleSearchListener searchTitlesListener) {

        _searchRequestManager.searchTitles(
                2, null, searchTerm, groupByFields,
                new Callback<List<TitleInfo>>() {

                    @Override
                    public void callback(@Nullable List<TitleInfo> result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (searchTitlesListener != null) {
                            searchTitlesListener.onSearchFinished(result, error);
						}
					}
				});
	}

    /**
     * Method used to search issues.
     *
     * @param searchTerm      Search term used for the research query.
     * @param groupByFields   Group by fields.
     * @param searchListener  Listener for search issues response.
     */
    public void searchIssuesWithTerm(@NonNull String searchTerm,
            @Nullable Map<String, Object> groupByFields,
            @Nullable final IssueSearchListener searchListener) {

        _searchRequestManager.searchIssues(
                2, null, searchTerm, groupByFields,
                new Callback<List<IssueInfo>>() {

                    @Override
                    public void callback(@Nullable List<IssueInfo> result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (searchListener != null) {
                            searchListener.onSearchFinished(result, error);
                        }
                    }
                });

    }

    // endregion

    // region Issue Management.

	/**
     * Method used to retrieve issue infos from their ids.
     *
     * @param issueIds            Issue identifier list.
     * @param issueFields         Group by fields.
     * @param issuesByIdListener Listener for get issue by id response.
     */
    public void getIssuesById(@NonNull List<String> issueIds,
            @Nullable Map<String, Object> issueFields,
            @Nullable final IssuesByIdListener issuesByIdListener) {

        _issueRequestManager.getIssuesByIds(
                2, null, issueIds,
                issueFields, new Callback<List<IssueInfo>>() {

                    @Override
                    public void callback(@Nullable List<IssueInfo> result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (issuesByIdListener != null) {

                            issuesByIdListener.onIssuesByIdFinished(result,
                                    error);
						}
					}
				});
	}
	
	/**
	 * @see #getIssuesForTitle(String, Date, ConnectionGlobals.IssueAvailability, Map, AllIssuesListener, int, int)
	 */
    public void getIssuesForTitle(@NonNull String titleId,
            @Nullable Date inShelfSince,
            @NonNull ConnectionGlobals.IssueAvailability issueAvailability,
            @Nullable Map<String, Object> issueFields,
            @Nullable final AllIssuesListener allIssuesListener) {
		getIssuesForTitle(titleId, inShelfSince, issueAvailability, issueFields,
				allIssuesListener, 0, 0);
	}

    /**
     * @param titleId            Title identifier.
     * @param inShelfSince       UTC date for shelf since.
     * @param issueAvailability  Issue availability.
     * @param issueFields        Group by fields.
     * @param allIssuesListener Listener for get all issues response.
     * @param limit              The maximum number of issues to retrieve.
     * @param offset             The offset where the results are relying on.
     */
    public void getIssuesForTitle(@NonNull String titleId,
            @Nullable Date inShelfSince,
            @NonNull ConnectionGlobals.IssueAvailability issueAvailability,
            @Nullable Map<String, Object> issueFields,
            @Nullable final AllIssuesListener allIssuesListener, int limit,
            int offset) {

        _issueRequestManager.getIssuesForTitle(
                2, null, titleId,
                inShelfSince, issueAvailability, issueFields, limit, offset,
                new Callback<List<IssueInfo>>() {

                    @Override
                    public void callback(@Nullable List<IssueInfo> result,
                            int outputFlags,
                            @NonNull ConnectionError error) {

                        handleError(error);

                        if (allIssuesListener != null) {
							if (allIssuesListener instanceof AllIssuesPaginatedListener) {
								boolean moreToLoad = (outputFlags & 0x10000) > 0;
								((AllIssuesPaginatedListener) allIssuesListener)
                                        .onAllIssuesFinished(
                                                titleId, result,
                                                moreToLoad, error);
                            } else {
								allIssuesListener.onAllIssuesFinished(titleId,
                                        result, error);
                            }
                        }
                    }
                });
    }

    /**
     * Gets the latest issue for a specific title.
     *
     * @param titleId            Title identifier.
     * @param inShelfSince       UTC date for shelf since.
     * @param issueAvailability  Issue availability.
     * @param allIssuesListener Listener for get all issues response. Always 1 issue in list.
     */
    public void getLatestIssueForTitle(@NonNull String titleId,
            @Nullable Date inShelfSince,
            @NonNull ConnectionGlobals.IssueAvailability issueAvailability,
            @Nullable final AllIssuesListener allIssuesListener) {

        _issueRequestManager.getLatestIssueForTitle(
                2, null, titleId,
                inShelfSince, issueAvailability, new Callback<IssueInfo>() {

                    @Override
                    public void callback(@Nullable IssueInfo result,
                            int outputFlags,
                            @NonNull ConnectionError error) {

                        handleError(error);

                        if (allIssuesListener != null) {
                            allIssuesListener.onAllIssuesFinished(titleId,
                                    Collections.singletonList(result), error);
						}
					}
				});
	}

    /**
     * Gets the latest issues for a set of titles.
     *
     * @param titleBundleIDs               Collections of title bundle IDs.
     * @param limit                        The max number of issues to retrieved.
     * @param offset                       The offset of the issues to retrieved.
     * @param inShelfSince                 UTC date for shelf since.
     * @param withNbIssuesInTitle          Retrieve nbIssues for title
     * @param nbIssuesToRetrieveForTitle   If withNbIssuesByTitle is true, the number of issues to retrieve for title
     * @param titlesIssuesPaginatedListener Listener for get all issues response.
     */
    public void getLatestIssuesForTitles(@NonNull List<String> titleBundleIDs,
            int limit, int offset, @Nullable Date inShelfSince,
            boolean withNbIssuesInTitle, int nbIssuesToRetrieveForTitle,
            @Nullable final AllTitlesIssuesPaginatedListener titlesIssuesPaginatedListener) {

        this._issueRequestManager.getLatestIssuesForTitles(
                2, null,
                titleBundleIDs, inShelfSince, limit, offset,
                nbIssuesToRetrieveForTitle, withNbIssuesInTitle,
                new Callback<List<IssueInfo>>() {

                    @Override
                    public void callback(@Nullable List<IssueInfo> result,
                            int outputFlags,
                            @NonNull ConnectionError error) {

                        handleError(error);

                        if (titlesIssuesPaginatedListener != null) {
                            titlesIssuesPaginatedListener.onAllIssuesFinished(titleBundleIDs, result, false, error);
                        }
                    }
                });
    }

    /**
     * Method used to retrieve issues matching title queries.
     *
     * @param queries               List of Title Query.
     * @param issueFields           Group by fields.
     * @param allIssuesWithSimpleQueryListener Listener for get all issues with simple query response.
     */
    public void getIssuesWithSimpleQuery(@NonNull List<TitleQuery> queries,
            @Nullable Map<String, Object> issueFields,
            @Nullable final AllIssuesWithSimpleQueryListener allIssuesWithSimpleQueryListener) {

        _issueRequestManager.getIssuesForTitleQuery(
                2, null, queries,
                issueFields, new Callback<Map<String, List<IssueInfo>>>() {

                    @Override
                    public void callback(
                            @Nullable Map<String, List<IssueInfo>> result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (allIssuesWithSimpleQueryListener != null) {
                            allIssuesWithSimpleQueryListener
                                    .onAllIssuesWithSimpleQueryFinished(result,
                                            error);
                        }
                    }
                });
    }

    /**
     * Retrieves an issue and its source.
     *
     * @param idIssue                Issue identifier.
     * @param login                  User login.
     * @param password               User password.
     * @param connectionType         The connection type of the account.
     * @param issueFields            Group by fields.
     * @param issueAndSourceListener Listener for get issue and source response.
     */
    public void getIssueAndSource(@NonNull String idIssue,
            @Nullable String login, @Nullable String password,
            @Nullable Account.ConnectionType connectionType,
            @Nullable Map<String, Object> issueFields,
            @Nullable final IssueAndSourceListener issueAndSourceListener) {

        Account account = null;

        if (login != null) {
            account = new Account(login, password, connectionType);
        }

        this._issueRequestManager.getIssueAndSource(
				2, null, idIssue,
                account, issueFields, new Callback<IssueRequestManager.IssueSource>() {

                    @Override
                    public void callback(@Nullable IssueRequestManager.IssueSource result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (issueAndSourceListener != null) {

                            if (ConnectionError.isSuccess(error)
                                    && result != null) {
                                issueAndSourceListener
                                        .onIssueAndSourceFinished(
                                                result.issue, result.source,
                                                error);
                            } else {
                                issueAndSourceListener
                                        .onIssueAndSourceFinished(null, null,
                                                error);
                            }
                        }
                    }
                });
    }

    /**
     * @see #getIssueAndSourceForTitle(String, String, Account.ConnectionType, String, Map, IssueAndSourceListener)
     */
    public void getIssueAndSourceForTitle(@NonNull String bundleId,
            @Nullable String login, @Nullable String password,
            @Nullable IssueAndSourceListener issueAndSourceListener) {
        getIssueAndSourceForTitle(bundleId, login, null, password, null,
                issueAndSourceListener);
    }

    /**
     * @param bundleId            Title bundle identifier.
     * @param login               Portal's default user.
     * @param connexionType       The connection type of the connected account.
     * @param password            User password.
     * @param issueFields         Group by fields.
     * @param issueAndSourceListener Listener for get issue and source for title response.
     */
    public void getIssueAndSourceForTitle(@NonNull String bundleId,
            @Nullable String login, @Nullable Account.ConnectionType connexionType,
            @Nullable String password,
            @Nullable Map<String, Object> issueFields,
            @Nullable final IssueAndSourceListener issueAndSourceListener) {

        Account account = null;

        if (login != null) {
            account = new Account(login, password, connexionType);
        }

        this._issueRequestManager.getLatestIssueAndSource(
				2, null, bundleId,
                account, issueFields, new Callback<IssueRequestManager.IssueSource>() {

                    @Override
                    public void callback(@Nullable IssueRequestManager.IssueSource result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (issueAndSourceListener != null) {

                            if (ConnectionError.isSuccess(error)
                                    && result != null) {
                                issueAndSourceListener
                                        .onIssueAndSourceFinished(
                                                result.issue, result.source,
                                                error);
                            } else {
                                issueAndSourceListener
                                        .onIssueAndSourceFinished(null, null,
                                                error);
                            }

						}
					}
				});
	}

    /**
     * Method used to retrieve the source of an issue.
     *
     * @param issueId                           Issue identifier.
     * @param sourceId                          Source identifier/
     * @param sourceFromZaveIdListener Listener for get source from zave id response.
     */
    public void getSourceFromZaveId(@NonNull String issueId,
            @NonNull String sourceId,
            @Nullable final SourceListener sourceFromZaveIdListener) {

        _issueRequestManager.getSource(
				2, null, issueId,
                sourceId, new Callback<SourceInfo>() {

                    @Override
                    public void callback(@Nullable SourceInfo result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (sourceFromZaveIdListener != null) {
                            sourceFromZaveIdListener.onSourceInfoRetrieved(
                                    issueId, result, error);
                        }
                    }
                });
    }

    /**
     * This method sends a request to the server to know if the current user of
     * the portal has a permission to read an issue and download it.
     *
     * @param issueId                            Issue to check identifier.
     * @param kyashuFormat                       Kind of issue to retrieve.
     * @param alternativeMedia                   Define the format of zave to retrieve.
     * @param sourceForIssueListener Listener for get source for issue response.
     */
    @Deprecated
    public void getSourceForIssue(@NonNull String issueId,
            @Nullable String kyashuFormat,
            @Nullable HashMap<String, Object> alternativeMedia,
            @Nullable final SourceIssueListener sourceForIssueListener) {

        this._issueRequestManager.getSourceForIssue(
				2, null, issueId,
                kyashuFormat, alternativeMedia,
                new Callback<IssueRequestManager.SourceForIssueResponse>() {

                    @Override
                    public void callback(
                            @Nullable IssueRequestManager.SourceForIssueResponse result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (sourceForIssueListener != null) {

                            String source = "";
                            String hashUserBundle = "";
                            String kind = ConnectionHelper.ISSUE_KIND_DEFAULT;
                            List<ZavePart> zaveParts = null;

                            if (ConnectionError.isSuccess(error) && result != null) {
                                source = result.source;
                                zaveParts = result.parts;
                                kind = result.kind;
                                String applicationID = result.applicationId;
                                String issueHash = result.issueHash;
                                if (LOG_ENABLE) {
                                    Log.v("DPConnection",
                                            "getSourceForIssue() => applicationId : "
                                                    + applicationID
                                                    + ", issueId : "
                                                    + issueId);
                                }
                                hashUserBundle = MD5.getHashString(applicationID
                                        + issueId + issueHash);
                            }

                            sourceForIssueListener.onIssueSourceFinished(
                                    issueId, source, hashUserBundle, kind,
                                    error, zaveParts);
                        }
                    }
                });
    }

    // endregion

    // region FeaturedItems Management.

    /**
     * @see #getFeaturedItems(String, String, FeaturedItemInfoListener)
     * @deprecated See {@link #getFeaturedItems(String, String, FeaturedItemInfoListener)}
     */
    @Deprecated
    public void getFeaturedItemsWithKey(
            String cacheKey,
            String locale,
            final OnConnectionHelperFeaturedItemsListener onConnectionHelperFeaturedItemsListener) {

        this._featuredItemRequestManager.legacyGetFeaturedItems(
                2, null, cacheKey,
                locale, new Callback<List<FeaturedItem>>() {

                    @Override
                    public void callback(@Nullable List<FeaturedItem> result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (onConnectionHelperFeaturedItemsListener != null) {
                            onConnectionHelperFeaturedItemsListener
                                    .onGetFeaturedItems(result, error);
                        }
                    }
                });
    }

    /**
     * This method allows to retrieve the featured items for a key and a locale.
     *
     * @param key         Type of featured item.
     * @param locale      Locale of the featured items.
     * @param featuredItemInfoListener Listener that notifies the result of the featured items.
     */
    public void getFeaturedItems(@NonNull String key, @NonNull String locale,
            @Nullable final FeaturedItemInfoListener featuredItemInfoListener) {

        this._featuredItemRequestManager.getFeaturedItems(
                2, null, key, locale,
                new Callback<List<FeaturedItemInfo>>() {

                    @Override
                    public void callback(@Nullable List<FeaturedItemInfo> result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (featuredItemInfoListener != null) {
                            featuredItemInfoListener.onFeaturedItemsRetrieved(
                                    key, locale, result, error);
                        }
                    }
                });
    }

    // endregion

    // region Library Management.

    /**
     * This method is used to retrieve all the issues availables on the user's
     * library.
     *
     * @param limit                              The maximum number of elements that DP has to retrieve.<br>
     * @param offset                             The offset where the results are relying on.<br>
     * @param displayInLibraryIssuesFields Group by fields.
     * @param displayInLibraryIssuesListener Listener for get user library response.
     */
    public void getUserLibrary(
            int limit,
            int offset,
            @Nullable Map<String, Object> displayInLibraryIssuesFields,
            @Nullable final DisplayInLibraryIssuesListener displayInLibraryIssuesListener) {

        this._libraryRequestManager.getIssuesInLibrary(
                2, null, limit,
                offset, displayInLibraryIssuesFields,
                new Callback<List<IssueInfo>>() {

                    @Override
                    public void callback(@Nullable List<IssueInfo> result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (displayInLibraryIssuesListener != null) {
                            displayInLibraryIssuesListener
                                    .onGetUserLibraryIssuesFinished(result,
                                            error);
                        }
                    }
                });
    }

    /**
     * This method is used to remove an issue from the library.
     *
     * @param issuesToRemove                     List of issue identifiers to remove.
     * @param displayInLibraryIssuesListener Listener for remove from user library.
     */
    public void removeIssuesFromUserLibrary(
            @NonNull List<String> issuesToRemove,
            @Nullable final DisplayInLibraryIssuesListener displayInLibraryIssuesListener) {

        this._libraryRequestManager.removeIssuesFromLibrary(issuesToRemove,
                new Callback<Void>() {

                    @Override
                    public void callback(@Nullable Void result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (displayInLibraryIssuesListener != null) {
                            displayInLibraryIssuesListener
                                    .onRemoveFromUserLibraryIssuesFinished(
                                            issuesToRemove, error);
                        }
                    }
                });
    }

    /**
     * This method is used to add issues to the library.
     *
     * @param issuesToAdd                        List of issue identifiers to add.
     * @param displayInLibraryIssuesListener Listener for add in user library.
     */
    public void addIssuesToUserLibrary(
            @NonNull List<String> issuesToAdd,
            @Nullable final DisplayInLibraryIssuesListener displayInLibraryIssuesListener) {

        this._libraryRequestManager.addIssuesToLibrary(issuesToAdd,
                new Callback<Void>() {

                    @Override
                    public void callback(@Nullable Void result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (displayInLibraryIssuesListener != null) {
                            displayInLibraryIssuesListener
                                    .onAddInUserLibraryIssuesFinished(
                                            issuesToAdd, error);
                        }
                    }
                });
    }

    // endregion

    // region Notification Management.

    /**
     * Subscribes device to notifications.
     *
     * @param token                           Notification endpoint.
     * @param notificationChanels             Supported notification chanels.
     * @param notificationSubscribedListener Listener used to notify result.
     */
    public void subscribeToNotifications(
            @NonNull String token,
            @Nullable List<String> notificationChanels,
            @Nullable final OnNotificationSubscribedListener notificationSubscribedListener) {

        this._notificationRequestManager.subscribeToNotifications(token,
                notificationChanels, new Callback<Void>() {

                    @Override
                    public void callback(@Nullable Void result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (notificationSubscribedListener != null) {
                            notificationSubscribedListener
                                    .onNotificationSubscribed(error);
                        }
                    }
                });
    }

    /**
     * Updates the notifications' channels to receive location based
     * notifications.
     *
     * @param notificationLocation                   Latitude and longitude.
     * @param notificationsUpdateListener           Listener used to notify result.
     */
    public void updateNotificationsLocation(
            @Nullable Location notificationLocation,
            @Nullable final OnNotificationUpdateListener notificationsUpdateListener) {

        this._notificationRequestManager.updateNotificationsLocation(
                notificationLocation, new Callback<Void>() {

                    @Override
                    public void callback(@Nullable Void result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (notificationsUpdateListener != null) {
                            notificationsUpdateListener
                                    .onNotificationUpdate(error);
                        }
                    }
                });
    }

    /**
     * Updates the notifications' channels to receive categories based
     * notifications.
     *
     * @param notificationChannels                   Notification channels.
     * @param notificationSubscribedListener            Listener used to notify result.
     */
    public void updateNotificationsChannels(
            @NonNull List<String> notificationChannels,
            @Nullable final OnNotificationSubscribedListener notificationSubscribedListener) {

        this._notificationRequestManager.updateNotificationsChannels(
                notificationChannels, new Callback<Void>() {

                    @Override
                    public void callback(@Nullable Void result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (notificationSubscribedListener != null) {
                            notificationSubscribedListener
                                    .onNotificationSubscribed(error);
                        }
                    }
                });
    }

    /**
     * Unsubscribes device to notifications.
     *
     * @param notificationUnsubscribedListener Listener used to notify result.
     */
    public void unsubscribeToNotifications(
            @Nullable final OnNotificationUnsubscribedListener notificationUnsubscribedListener) {

        this._notificationRequestManager
                .unsubscribeToNotifications(new Callback<Void>() {

                    @Override
                    public void callback(@Nullable Void result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (notificationUnsubscribedListener != null) {
                            notificationUnsubscribedListener
                                    .onNotificationUnsubscribed(error);
                        }
                    }
                });
    }

    // endregion

    // region Purchase Management.

    /**
     * This is method is used to add a new free issue to a user library.
     *
     * @param issueId             Issue to add identifier.
     * @param issueAddedListener Listener used to notify result.
     */
    public void addFreeIssueToCurrentAccount(String issueId,
            final OnIssueAddedListener issueAddedListener) {
        this._purchaseRequestManager.acquireFreeIssue(issueId,
                new Callback<Void>() {

                    @Override
                    public void callback(@Nullable Void result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (issueAddedListener != null) {
                            issueAddedListener.onIssueAdded(issueId, error,
                                    null);
                        }
                    }
                });
    }

    /**
     * Adds an issue to an user account, using the purchase receipt and its signature.
     *
     * @param issueId             Issue identifier.
     * @param receipt             Purchase receipt.
     * @param signature           Signature of the purchase.
     * @param apiVersion          Version of billing API
     * @param sandbox             Whether this purchase was a test purchase made with a sandboxed/test account.
     * @param issueAddedListener Listener used to notify result.
     */
    public void addIssueToCurrentAccount(String issueId, String receipt,
                                         String signature, String apiVersion, boolean sandbox,
                                         final OnIssueAddedListener issueAddedListener) {
        this._purchaseRequestManager.acquireIssue(issueId, receipt, signature, apiVersion, sandbox,
                new Callback<Void>() {

                    @Override
                    public void callback(@Nullable Void result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (issueAddedListener != null) {
                            issueAddedListener.onIssueAdded(issueId, error,
                                    null);
                        }
                    }
                });
    }

    /**
     * This method is used to add a selected issue to the current account
     * through a subscription.
     *
     * @param issue               Issue identifier.
     * @param issueFields         Issue fields.
     * @param issueAddedListener Listener used to notify result.
     */
    public void addSelectedIssueToCurrentAccount(String issue,
            @Nullable Map<String, Object> issueFields,
            final OnIssueAddedListener issueAddedListener) {
        this._purchaseRequestManager.acquireIssueWithSubscription(issue,
                issueFields, new Callback<Void>() {

                    @Override
                    public void callback(@Nullable Void result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (issueAddedListener != null) {
                            issueAddedListener.onIssueAdded(issue, error, null);
                        }
                    }
                });
    }

    /**
     * This method is used to retrieve all the in-app purchases an application.
     * <p/>
     * This method sends a request getting ALL the elements a user can access on
     * a portal.<br>
     * On an article that has been sold, a user can see that motion pictures can
     * be played and that some contents can been accessed with subscriptions.
     * Also this method has to be used when a user switch from an application to
     * another to get all the elements a user has on its portal.
     * @param displayInLibraryIssuesListener Listener for user library purchases.
     * @deprecated Use {@link #getPurchasedIssues(int, int, Map, OnIssuesInfoRetrievedListener)} instead.
     */
    @Deprecated
    public void getPurchasedIssues(
            @Nullable final PurchasedIssuesListener displayInLibraryIssuesListener) {

        this._purchaseRequestManager.getAcquiredIssues(
                2, null,
                new Callback<List<IssueInfo>>() {

                    @Override
                    public void callback(@Nullable List<IssueInfo> result,
                            int outputFlags, @NonNull ConnectionError error) {

						handleError(error);

						if (displayInLibraryIssuesListener != null) {
							displayInLibraryIssuesListener
                                    .onPurchasedIssuesFinished(result, error);
						}
					}
				});
	}

    /**
     * This method is used to retrieve all the in-app purchases an application.
     * <p/>
     * This method sends a request getting ALL the elements a user can access on a portal. On an article that has
     * been sold, a user can see that motion pictures can be played and that some contents can been accessed with
     * subscriptions. Also this method has to be used when a user switch from an application to another to get all
     * the elements a user has on its portal.
     *
     * @param limit                   The maximum number of elements that DP has to retrieve. <br>
     * @param offset                  The offset where the results are relying on. <br>
     * @param displayedIssuesFields   The fields of product that should be returned.
     * @param onIssuesInfoRetrievedListener This listener give you the purchase list
     */
    public void getPurchasedIssues(
                                   int limit,
                                   int offset,
                                   @Nullable Map<String, Object> displayedIssuesFields,
                                   @Nullable final OnIssuesInfoRetrievedListener onIssuesInfoRetrievedListener) {
        getPurchasedIssuesFiltered(limit, offset, displayedIssuesFields, null, null, onIssuesInfoRetrievedListener);
    }

    /**
     * This method is used to retrieve all the in-app purchases an application.
     * <p/>
     * This method sends a request getting ALL the elements a user can access on a portal. On an article that has
     * been sold, a user can see that motion pictures can be played and that some contents can been accessed with
     * subscriptions. Also this method has to be used when a user switch from an application to another to get all
     * the elements a user has on its portal.
     *
     * @param limit                   The maximum number of elements that DP has to retrieve. <br>
     * @param offset                  The offset where the results are relying on. <br>
     * @param displayedIssuesFields   The fields of product that should be returned.
     * @param filter                  Filter for the products to be returned.
     * @param order                   Order for the products to be returned.
     * @param onIssuesInfoRetrievedListener This listener give you the purchase list
     */
    public void getPurchasedIssuesFiltered(
                                           int limit,
                                           int offset,
                                           @Nullable Map<String, Object> displayedIssuesFields,
                                           @Nullable PurchasedIssueFilter filter,
                                           @Nullable PurchasedIssueOrder order,
                                           @Nullable final OnIssuesInfoRetrievedListener onIssuesInfoRetrievedListener) {

        this._purchaseRequestManager.getAcquiredIssues(
                2, null, limit, offset, displayedIssuesFields, filter, order,
                new Callback<List<IssueInfo>>() {

                    @Override
                    public void callback(@Nullable List<IssueInfo> result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (onIssuesInfoRetrievedListener != null) {
                            HashMap<String, Object> meta = new HashMap<String, Object>();
                            if (ConnectionError.isSuccess(error)) {
                                if ((outputFlags & 0x20000) > 0) {
                                    meta.put("moreToLoad", true);
                                }
                            }
                            onIssuesInfoRetrievedListener.onIssuesInfoRetrieved(
                                    result, meta, error);
                        }
                    }
                });
    }

    /**
     * Give subscription (automatics/offers) of a user for a title.
     *
     * @param titleBundleId                    Title bundle identifier.
     * @param userSubscriptionsListener Listener for user subscritpions.
     */
    public void getUserSubscriptionsForTitle(
            String titleBundleId,
    		@Nullable final UserSubscriptionsListener userSubscriptionsListener) {

        this._purchaseRequestManager.getUserSubscriptionsForTitle(
				2, null,
                titleBundleId, new Callback<List<ProductInfo>>() {

                    @Override
                    public void callback(@Nullable List<ProductInfo> result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (userSubscriptionsListener != null) {
                            userSubscriptionsListener.onUserSubscriptionsFinished(titleBundleId, result, error);
                        }
                    }
                });
    }

    /**
     * Give all user subscription (automatics/offers) of a user for an
     * application.
     *
     * @param applicationUserSubscriptionsFinishedListener Listener for user subscriptions made in the app.
     */
    public void getApplicationUserSubscriptions(
            @Nullable final OnApplicationUserSubscriptionsFinishedListener applicationUserSubscriptionsFinishedListener) {

        this._purchaseRequestManager.getAllUserSubscriptions(
				2, null,
                new Callback<List<ProductInfo>>() {

                    @Override
                    public void callback(@Nullable List<ProductInfo> result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (applicationUserSubscriptionsFinishedListener != null) {
                            applicationUserSubscriptionsFinishedListener
                                    .onApplicationUserSubscriptionsFinished(
                                            result, error);
                        }
                    }
                });
    }

    /**
     * Give all products to details price for products for an application.
     *
     * @param productsSku              The sku of the product.
     * @param types            The type of the product.
     * @param productsListener Listener for products with sku.
     */
    public void getProductsFromSku(
            @NonNull List<String> productsSku, List<ProductType> types, ProductsInfoListener productsListener) {
        getProductsFromSku(productsSku, types, -1, -1, productsListener);
    }

    /**
     *
     * @param limit                   The maximum number of elements that DP has to retrieve. <br>
     * @param offset                  The offset where the results are relying on. <br>
     *
     * @see #getProductsFromSku(List, List, ProductsInfoListener)
     */
    private void getProductsFromSku(@NonNull List<String> productsSku, List<ProductType> types, int limit, int offset,
            ProductsInfoListener productsListener) {
        this._purchaseRequestManager.getProductsFromSku(
                2, null,
                productsSku, types, limit, offset, new Callback<List<ProductInfo>>() {

                    @Override
                    public void callback(@Nullable List<ProductInfo> result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (productsListener != null) {
                            boolean moreToLoad = (outputFlags & 0x20000) > 0;
                            productsListener.callback(result, moreToLoad, error);
                        }
                    }
                });

    }

    /**
     * This method is used to create a subscription for the current title.
     *
     * @param productId             The subscription identifier.
     * @param titleBundleID         The title identifier.
     * @param receipt               Purchase receipt.
     * @param signature             Signature of the purchase.
     * @param apiVersion            Version of billing API
     * @param sandbox               Whether this purchase was a test purchase made with a sandboxed/test account.
     * @param subscriptionListener Listener used to notify result.
     */
    public void addSubscriptionToCurrentAccount(
        String productId, String titleBundleID, String receipt, String signature, String apiVersion, boolean sandbox,
        final OnSubscriptionAddedListener subscriptionListener) {
        this._purchaseRequestManager.subscribeToTitle(productId, titleBundleID, receipt,
                signature, apiVersion, sandbox, new Callback<Void>() {
                    @Override
                    public void callback(@Nullable Void result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (subscriptionListener != null) {
                            subscriptionListener
                                    .onSubscriptionAdded(titleBundleID, productId, error, null);
                        }
                    }
        });
    }

    /**
     * This method is used to reset user purchase witch can be used to manage
     * user account, for example to test in-app purchases.
     *
     * @param resetPurchasesListener Listener used to notify result.
     */
    public void resetPurchases(@Nullable final ResetPurchasesListener resetPurchasesListener) {

        _purchaseRequestManager.resetPurchases(new Callback<Void>() {
            @Override
            public void callback(@Nullable Void result, int outputFlags, @NonNull ConnectionError error) {
                handleError(error);

                if (resetPurchasesListener != null) {
                    resetPurchasesListener.onResetPurchasesWithError(error);
                }

            }
        });
    }

    /**
     * This method is used to restore a purchase transaction.
     *
     * @param receipt               Purchase receipt.
     * @param signature             Signature of the purchase.
     * @param payload               Developer payload, given back to the listener.
     * @param apiVersion            Version of billing API
     * @param sandbox               Whether this purchase was a test purchase made with a sandboxed/test account.
     * @param onTransactionRestoredListener Listener used to restore transaction.
     */
    public void restoreTransaction(String receipt, String signature,
            String payload, String apiVersion, boolean sandbox,
            final OnTransactionRestoredListener onTransactionRestoredListener) {
        this._purchaseRequestManager.restoreTransaction(receipt,
                signature, apiVersion, sandbox, new Callback<Void>() {

                    @Override
                    public void callback(@Nullable Void result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (onTransactionRestoredListener != null) {
                            onTransactionRestoredListener.onTransactionRestored(error, payload);
                        }
                    }
                });
    }

    /**
     * This method is used to redeem a voucher code.
     *
     * @param voucherCode              Voucher code linked to generate sources.
     * @param onUserVoucherListener User voucher listener
     */
    public void useVouncherCode(String voucherCode,
            final VoucherListener onUserVoucherListener) {
        this._purchaseRequestManager.useVoucherCode(voucherCode,
                new Callback<Void>() {

                    @Override
                    public void callback(@Nullable Void result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (onUserVoucherListener != null) {
                            onUserVoucherListener.onVoucherFinished(voucherCode, error);
                        }
                    }
                });
    }

    /**
     * This method is used to redeem a voucher code for specific issues.
     *
     * @param voucherCode              Voucher code linked to generate sources.
     * @param issueIds                 Issue identifiers to add.
     * @param onUserVoucherListener User voucher listener
     */
    public void useVouncherCode(String voucherCode, @NonNull String[] issueIds,
            final VoucherListener onUserVoucherListener) {
        this._purchaseRequestManager.useVoucherCode(voucherCode,
                Arrays.asList(issueIds), new Callback<Void>() {

                    @Override
                    public void callback(@Nullable Void result, int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (onUserVoucherListener != null) {
                            onUserVoucherListener.onVoucherFinished(voucherCode, error);
                        }
                    }
                });
    }

    // endregion

    // region Remote User Data Management.

    /**
     * Gets all user data by type, with limit and offset.
     *
     * @param type                          The type of the key used to retrieve the data.
     * @param offset                        The offset where the results are relying on.
     * @param limit                         The maximum number of elements that DPConnection has to retrieve.
     * @param userDataInfoRetrievedListener Listener for remote user info retrieved.
     */
	public void getAllRemoteUserData(
			@NonNull final RemoteUserDataInfo.Types type, final int offset,
			final int limit,
			@NonNull final RemoteUserDataInfoRetrievedListener userDataInfoRetrievedListener) {

        this._remoteUserDataRequestManager.getAllRemoteUserData(
                2, null, type, limit, offset,
                new Callback<List<RemoteUserDataInfo>>() {

                    @Override
                    public void callback(@Nullable List<RemoteUserDataInfo> result, int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);
                        userDataInfoRetrievedListener.onUserDataRetrieved(type, offset, limit, error, result);
                    }
                });

    }

    /**
     * Retrieves all the user data since a specific date.
     *
     * @param type                          The type of the key used to retrieve the data.
     * @param timestamp                     The timestamp of the time limit filter (UTC).
     * @param userDataInfoRetrievedListener Listener for remote user info retrieved.
     */
    public void getRemoteUserDataSince(
            @NonNull RemoteUserDataInfo.Types type,
            long timestamp,
            @NonNull final RemoteUserDataInfoRetrievedListener userDataInfoRetrievedListener) {

        this._remoteUserDataRequestManager.getAllRemoteUserDataSince(
				2, null, type,
                timestamp, new Callback<List<RemoteUserDataInfo>>() {

                    @Override
                    public void callback(@Nullable List<RemoteUserDataInfo> result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        userDataInfoRetrievedListener.onUserDataRetrieved(
                                type, -1, -1, error, result);
                    }
                });
    }

    /**
     * Retrieves the user data for the given keys.
     *
     * @param type                          The type of the key used to retrieve the data.
     * @param keys                          A collection of keys used to retrieve the data.
     * @param userDataInfoRetrievedListener Listener for remote user info retrieved.
     */
    public void getRemoteUserDataByKeys(@NonNull RemoteUserDataInfo.Types type,
                                        @NonNull final Collection<String> keys,
                                        @NonNull final RemoteUserDataInfoRetrievedListener userDataInfoRetrievedListener) {
        this._remoteUserDataRequestManager.getRemoteUserDataByKeys(
				2, null, type,
                keys, new Callback<List<RemoteUserDataInfo>>() {

                    @Override
                    public void callback(@Nullable List<RemoteUserDataInfo> result,
                                         int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        userDataInfoRetrievedListener.onUserDataRetrieved(
                                type, -1, -1, error, result);
                    }
                });
    }

    /**
     * Puts (creates or updates) all the user data.
     *
     * @param type     The type of the key used for the data.
     * @param userData The userdata to put.
     */
    public void putRemoteUserData(@NonNull RemoteUserDataInfo.Types type,
                                  @NonNull final Collection<RemoteUserDataInfo> userData) {

        this._remoteUserDataRequestManager.putRemoteUserData(type, userData,
                new Callback<Void>() {

                    @Override
                    public void callback(@Nullable Void result,
                                         int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);
                    }
                });
    }

    /**
     * Deletes the user data for the given keys.
     *
     * @param type         The type of the key used for the data.
     * @param userDataKeys The keys of the data to delete.
     */
    public void deleteRemoteUserDataByKeys(@NonNull RemoteUserDataInfo.Types type,
                                           @NonNull Collection<String> userDataKeys) {
        this._remoteUserDataRequestManager.deleteRemoteUserData(type,
                userDataKeys, new Callback<RemoteUserDataInfo>() {

                    @Override
                    public void callback(@Nullable RemoteUserDataInfo result,
                                         int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);
                    }
                });
    }

    // endregion

    // region Login Management.

    /**
     * Connects to the server.
     *
     * @param connectionListener Is called when you are connected.
     */
    public void connect(final OnConnectionEstablishedListener connectionListener) {

        _sessionManager.connect(new Callback<Void>() {

            @Override
            public void callback(@Nullable Void result, int outputFlags, @NonNull ConnectionError error) {

                if (connectionListener != null) {
                    connectionListener.onConnectionEtablished(error);
                } else if (_connectionEstablishedListener != null) {
                    _connectionEstablishedListener.onConnectionEtablished(error);
                }

            }

        });
    }

    // endregion

    // region StoreModel Management.
    /**
     * Refer to Store Model documentation for details. To know the type of store
     * model link, please see StoreModel#getContentType() or
     * StoreModel#getFormat()
     *
     * @param storeModelKey             The key (type of link) of the Store model.
     * @param storeModelInfoListener Listener used to notify that StoreModel results.
     */
    public void getStoreModelWithKeyAndLocale(
            @NonNull String storeModelKey,
            @Nullable final StoreModelInfoListener storeModelInfoListener) {

        getStoreModelWithKeyAndLocale(storeModelKey, null, storeModelInfoListener);
    }

    /**
     * Refer to Store Model documentation for details. To know the type of store
     * model link, please see StoreModel#getContentType() or
     * StoreModel#getFormat()
     *
     * @param storeModelKey             The key (type of link) of the Store model.
     * @param storeModelLocale          The locale of the Store model.
     * @param storeModelInfoListener Listener used to notify that StoreModel results.
     */
    public void getStoreModelWithKeyAndLocale(
            @NonNull String storeModelKey, Locale storeModelLocale,
            @Nullable final StoreModelInfoListener storeModelInfoListener) {

        this._storeModelRequestManager.getStoreModel(
				2, null,
                storeModelKey, storeModelLocale, new Callback<StoreModelInfo>() {

                    @Override
                    public void callback(@Nullable StoreModelInfo result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (storeModelInfoListener != null) {
                            storeModelInfoListener.onStoreModelInfoRetrieved(
                                    result, null, error);
                        }
                    }
                });
    }

    /**
     * Refer to Store Model documentation for details.To know the type of store
     * model link, please see StoreModel#getContentType() or
     * StoreModel#getFormat()
     *
     * @param storeModelKey             String The key (type of link) of the Store model.
     * @param storeModelInfoListener StoreModelInfoListener Listener used to notify that StoreModel results from all locales available.
     */
    public void getLocalizedStoreModelWithKey(
            @NonNull String storeModelKey,
            @Nullable final StoreModelInfoListener storeModelInfoListener) {

        this._storeModelRequestManager.getLocalizedStoreModels(
				2, null,
                storeModelKey, new Callback<List<StoreModelInfo>>() {

                    @Override
                    public void callback(@Nullable List<StoreModelInfo> result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (storeModelInfoListener != null) {
                            storeModelInfoListener
                                    .onStoreModelInfoListRetrieved(result, null,
                                            error);
                        }
                    }
                });
    }

    // endregion

    // region Title Management.

    /**
     * Get Titles
     *
     * @param allTitlesListener Listener for all title response.
     */
    public void getAllTitles(
                             @Nullable final AllTitlesListener allTitlesListener) {
        this.getAllTitles(false, -1, -1, allTitlesListener);
    }

    /**
     * Get Titles
     *
     * @param titlesWithPurchasesOnly Returns only titles with one or more purchases (issue or subscription).
     * @param limit                   The maximum number of elements that DP has to retrieve. <br>
     * @param offset                  The offset where the results are relying on. <br>
     * @param allTitlesListener        Listener for all title response.
     */
    public void getAllTitles(boolean titlesWithPurchasesOnly,
                             int limit,
                             int offset,
                             @Nullable final AllTitlesListener allTitlesListener) {

        this.getTitlesByBundleIDs(null, titlesWithPurchasesOnly, limit, offset, allTitlesListener);
    }

    public void getTitlesByBundleIDs(List<String> titlesBundleId, boolean titlesWithPurchasesOnly,
                                     int limit,
                                     int offset,
                                     @Nullable final AllTitlesListener allTitlesListener) {

        this._titleRequestManager.getTitlesByIds(
				2, null,
                titlesBundleId, titlesWithPurchasesOnly, limit, offset, new Callback<List<TitleInfo>>() {

                    @Override
                    public void callback(@Nullable List<TitleInfo> result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (allTitlesListener != null) {
                            if (allTitlesListener instanceof AllTitlesPaginatedListener) {
                                boolean moreToLoad = (outputFlags & 0x10000) > 0;
                                ((AllTitlesPaginatedListener) allTitlesListener)
                                        .onPaginatedTitlesGot(result, error,
                                                moreToLoad);
                            } else {
                                allTitlesListener.onAllTitlesFinished(result,
                                        error);
                            }
                        }
                    }
                });
    }

    /**
     * Gets a title by its bundle id
     *
     * @param bundleId Title bundle identifier.
     * @param listener Listener used to notify title result.
     */
    public void getTitleById(@NonNull String bundleId,
            @Nullable final TitleListener listener) {

        this._titleRequestManager.getTitleByID(
                2, null, bundleId,
                new Callback<TitleInfo>() {

                    @Override
                    public void callback(@Nullable TitleInfo result,
                            int outputFlags, @NonNull ConnectionError error) {

                        handleError(error);

                        if (listener != null) {
                            listener.onTitleFinished(result, error);
                        }
                    }
                });
    }

	// endregion

	// region Image Url Management.

	/**
	 * Construct and return portal core3 imageURL from imageFilename
	 * 
	 * @param imageId
     *         imageFilename where to find the png
     */
	public String getImageUrl(String imageId) {
        return this.getImageUrl(imageId, new Point());
    }

    public String getImageUrl(String imageId, Point size) {
        return new ImageUrlBuilder(this._connectionManager)
                .setId(imageId)
                .setSize(size)
                .setFormat(Kyashu.Format.PNG)
                .build();
    }

    public String getImageUrl(String imageId, Point size, @Nullable Kyashu.ScaleType scaleType, @Nullable Kyashu.Format format) {
        ImageUrlBuilder urlBuilder = new ImageUrlBuilder(this._connectionManager)
                .setId(imageId)
                .setSize(size);
        if (scaleType != null) {
            urlBuilder.setScaleType(scaleType);
        }
        if (format != null) {
            urlBuilder.setFormat(format);
        }
        return urlBuilder.build();
    }

    public String getImageUrl(List<String> imageIds, Point size, @Nullable Kyashu.ScaleType scaleType, @Nullable Kyashu.Format format) {
        ImageUrlBuilder urlBuilder = new ImageUrlBuilder(this._connectionManager)
                .setIds(imageIds)
                .setSize(size);
        if (scaleType != null) {
            urlBuilder.setScaleType(scaleType);
        }
        if (format != null) {
            urlBuilder.setFormat(format);
        }
        return urlBuilder.build();
    }

    public String getImageUrlForTitle(String idBundle) {
        return this.getImageUrlForTitle(idBundle, new Point());
    }

    public String getImageUrlForTitle(String idBundle, Point size) {
        return this.getImageUrlForTitle(idBundle, size, null);
    }

    /**
     * Construct and return the title thumbnail URL
     *
     * @param idBundle the bundle id of the title
     * @param size the size of the thumbnail, a missing dimension takes the other one.
     * @param scaleType the optional scale type
     */
    public String getImageUrlForTitle(String idBundle, Point size, @Nullable Kyashu.ScaleType scaleType) {
        String query = "width=" + (size.x > 0 ? size.x : size.y);
        query += "&height=" + (size.y > 0 ? size.y : size.x);
        if (scaleType != null) {
            query += "&upscale=1&stickyRatio=desc&operation=" + scaleType.toString();
        }

        String imageURL = this._certificate.getMediaUrl();
        if (imageURL != null && !imageURL.endsWith("/")) {
            imageURL += "/";
        }

        imageURL += "title/" + idBundle + "?" + query;
		return imageURL;
		
	}

	private static String _deviceDensity;

	/**
	 * Returns a string which describe the density of the device.
	 * 
	 * @param c
	 *            Activity context.
	 * @return String keyword equivalent to the screen density.
	 */
	public static String getDeviceDensity(Context c) {
        if (TextUtils.isEmpty(_deviceDensity)) {
            _deviceDensity = "hdpi";

			// Device density : 0.75 - 1 - 1.5 - 2 ;
			int density = DeviceUtils.getDensity(c);

			// LDPI = density 120 (0.75)
			if (density < 141) {
				_deviceDensity = "ldpi";

			// MDPI = density 160 (1)
            } else if (density >= 141 && density < 181) {

				_deviceDensity = "mdpi";
			// HDPI = density 240 (1.5)
            } else if (density >= 181 && density < 271) {

				_deviceDensity = "hdpi";
			// XHDPI = density 320 (2)
            } else if (density >= 271) {

				_deviceDensity = "xhdpi";
            }
        }

        return _deviceDensity;
	}

	private static String _deviceSizeType;

	/**
	 * Returns a string which describe the size of the device.
	 * 
	 * @param c
	 *            Activity context.
	 * @return String keyword equivalent to the screen size.
	 */
	public static String getDeviceSizeType(Context c) {
        if (TextUtils.isEmpty(_deviceSizeType)) {
            _deviceSizeType = "normal";
            // Screen in pixel.

            Point screenSize = DeviceUtils.getDisplaySize(c);
            // Screen density.
            double density = DeviceUtils.getDensity(c);
            // Screen in inch.
            double size = Math.sqrt(screenSize.x * screenSize.x + screenSize.y
                    * screenSize.y)
                    / density;

            // SMALL
			if (size < 3) {

                _deviceSizeType = "small";
                // NORMAL
            } else if (size >= 3 && size < 5) {

				_deviceSizeType = "normal";
			// LARGE
            } else if (size >= 5 && size < 7) {

				_deviceSizeType = "large";
			// XLARGE
            } else if (size >= 7 && size < 11) {

				_deviceSizeType = "xlarge";
			// 2XLARGE
            } else if (size >= 11) {

				_deviceSizeType = "2xlarge";
            }
        }

        return _deviceSizeType;
	}

	// endregion
}
