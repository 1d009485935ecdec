package com.ralvavan.dp.kioskwidgets.manager.issue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.connection.model.search.GeoBox;
import com.ralvavan.dp.connection.model.search.LatLng;
import com.ralvavan.dp.connection.model.search.SearchField;
import com.ralvavan.dp.connection.model.search.SearchResponse;
import com.ralvavan.dp.connection.request.manager.SearchRequestManager;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.ReadingHistoryEntry;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.service.issue.interfaces.IssueServiceInterface;
import com.ralvavan.dp.kioskwidgets.dal.SettingsManager;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.memory.MemoryController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.model.utils.IssueKioskUtils;
import com.ralvavan.dp.kioskwidgets.push.TaskInfoPushFactory;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.interfaces.OnReaderFinish;
import com.ralvavan.framework.interfaces.OnReaderPause;
import com.ralvavan.framework.model.ReadingHistoryData;
import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.kiosk.R;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.cache.CacheService;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

public class IssueManagerImpl extends KioskController implements IssueManagerInterface {

	protected static final String LOG_TAG = "IssuePresenter";

	private static final String SHARED_PREFS_LAST_ISSUE_VERSION_NUMBER = "issue_controller_last_issue_version_number";

	/** Key argument */
	public static final String READER_EXTRA_READING_HISTORY = "ExtraOptionReadingHistoryData";
	public static final String METADATAS_KEY_SOURCE_ID = "SourceId";
	public static final String METADATAS_KEY_ISSUE_ID = "IssueId";
	public static final String READER_EXTRA_EDUCATION_DATA = "READER_EXTRA_EDUCATION_DATA";
	public static final String READER_EXTRA_ANNOTATION_DATA = "READER_EXTRA_ANNOTATION_DATA";
	public static final String READER_EXTRA_USER_DATA = "READER_EXTRA_USER_DATA";
	public static final String METADATAS_KEY_UNIQUE_ID = "ZaveId";
	public static final String READER_EXTRA_ISSUE_DATA = "READER_EXTRA_ISSUE_DATA";

	/**
	 * If this option is set to true, zaves are also looked up and deleted in the legacy kiosk folder -> {issue_id} , {issue_id}-preview
	 */
	public static boolean CHECK_LEGACY_FOLDER = true;

	protected IssueServiceInterface _issueService;

	/** IssueManagerListener */
	protected CopyOnWriteArrayList<IssueManagerListener> _issueManagerListeners = new CopyOnWriteArrayList<>();

	protected OnReaderCalledListener _readerCalledListener;

	protected CacheService<String, IssueKiosk> _issueKiosksCache = new CacheService<>(3000, -1l);

	protected TaskInfoPushFactory _taskInfoFactory;

	@Override
	public void setIssueService(IssueServiceInterface issueService) {
		if (_issueService == null) {
			_issueService = issueService;
		} else {
			new RuntimeException("KioskKit Issue Service " + String.valueOf(issueService.getClass()) +
					" has already been set. Set this service only once when application is starting.").printStackTrace();
		}
	}

	public IssueManagerImpl(Context context) {
		super(context);
	}

	public IssueServiceInterface getIssueService() {
		return _issueService;
	}

	@Override
	public void initialize(Context context, OnReaderCalledListener readerCalledListener, KioskDialogListener dialogListener) {
		_context = context.getApplicationContext();
		_readerCalledListener = readerCalledListener;
		bindListeners();
		setKioskDialogListener(dialogListener);
	}

	public void releaseInstance() {
		removeListeners();
		unregisterBroadcastReceivers();
	}

	@Override
	public void onStart() {
		bindListeners();
		registerBroadcastReceivers();
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStop() {
		releaseInstance();
	}

	/**
	 * Remove all listeners added on ZaveDownloadManager and MemoryController for Issue management
	 */
	public void removeListeners() {
		ZaveDownloadManager.getInstance(_context).removeListener(this);
		MemoryController.getInstance(_context).removeMemoryUpdateListener(this);
	}

	/**
	 * Add all listeners on ZaveDownloadManager and MemoryController for Issue management
	 */
	public void bindListeners() {
		ZaveDownloadManager.getInstance(_context).addListener(this);
		MemoryController.getInstance(_context).addMemoryUpdateListener(this);
	}

	// EVENTS

	protected void onReaderCalled(Activity activity, IssueKiosk issue, String sourceId, String uniqueId, String zavePath, Map<String, Object> readerExtras) {
		if (_readerCalledListener != null)
			_readerCalledListener.onReaderCalled(activity, issue, sourceId, uniqueId, zavePath, readerExtras);
	}

	/**
	 * @param symbolicIssue  the issue we wants to download
	 * @param isPreview if it wants to download the preview zave
	 * @return the TaskInfo used to give information to the ZaveDownloadManager
	 */
	protected TaskInfo getTaskInfoDownloader(IssueKiosk symbolicIssue, boolean isPreview) {
		return _taskInfoFactory != null ? this._taskInfoFactory.getTaskInfo(symbolicIssue, _context) : null;
	}

	@Override
	public void setTaskInfoFactory(TaskInfoPushFactory taskInfoFactory) {
		this._taskInfoFactory = taskInfoFactory;
	}

	/**
	 * Update and bind the temporary IssueKiosks held in the cache with the new data retrieved and transformed from servers
	 * @param issueList : list of issue to bind, the list may be null
	 * @param bindIssueAutomatically : not used, every IssueKiosk is always bound asynchronously
	 * @return the list of binded and updated IssueKiosks
	 */
	@NonNull
	protected List<IssueKiosk> updateAndGetIssueKiosksFromCache(@NonNull List<Issue> issueList, boolean bindIssueAutomatically) {
		List<IssueKiosk> issueKiosks = new ArrayList<>();
		if (issueList != null) {
			for (Issue issue : issueList) {
				IssueKiosk issueKiosk = getIssueKioskFromCache(issue);

				if (issueKiosk == null) {
					issueKiosk = new IssueKiosk(issue); // New instance
				} else {
					issueKiosk.updateFromIssue(issue); // Update existing instance
				}

				issueKiosks.add(issueKiosk);
				_issueKiosksCache.put(issueKiosk.getId(), issueKiosk);
				issueKiosk.setBinded(false);
			}
			IssueKioskUtils.asyncBindIssue(_context, issueKiosks);
		}
		return issueKiosks;
	}

	/**
	 * Update and bind the temporary Issue held in the cache with the new data retrieved and transformed from servers
	 * @param issue : the issue to update, the issue may be null
	 * @param bindIssueAutomatically : not used, the IssueKiosk is always bound asynchronously
	 * @return the binded and updated IssueKiosks
	 */
	@Nullable
	protected IssueKiosk updateAndGetIssueKioskFromCache(@NonNull Issue issue, boolean bindIssueAutomatically) {
		IssueKiosk issueKiosk = getIssueKioskFromCache(issue);

		if (issue != null) {
			if (issueKiosk == null) {
				issueKiosk = new IssueKiosk(issue); // New instance
			} else {
				issueKiosk.updateFromIssue(issue); // Update existing instance
			}

			issueKiosk.setBinded(false);
			IssueKioskUtils.asyncBindIssue(_context, issueKiosk);

			_issueKiosksCache.put(issueKiosk.getId(), issueKiosk);
		}
		return issueKiosk;
	}

	/**
	 * @param issue : the issue source
	 * @return the temporary IssueKiosk associated to the Issue source or null if it doesn't exist
	 */
	@Nullable
	public IssueKiosk getIssueKioskFromCache(@NonNull Issue issue) {
		return issue != null ? _issueKiosksCache.get(issue.getId()) : null;
	}

	public IssueKiosk getIssueKioskFromCache(@NonNull String issueId) {
		return _issueKiosksCache.get(issueId);
	}

	/**
	 * Requests the source of the given issue from the issue service; the listener is called once the source is retrieved.
	 * @param issue The issue from which the sources are needed
	 * @param sourceId the id of the sources needed
	 * @param sourceListener the listener we wants to launch
	 */
	public void retrievedSourcesForIssueGot(@NonNull Issue issue, @NonNull String sourceId, @Nullable KioskKitSourceListener sourceListener) {
		_issueService.requestSourceForIssue(issue, sourceId, sourceListener);
	}

	/**
	 * Save reading date subscription and source data in local
	 * @param issue the issue to save
	 */
	protected void saveIssue(@NonNull Issue issue, boolean keepOldReadValues) {
		_issueService.saveIssue(issue, keepOldReadValues);
	}

	/**
	 * This method checks if the source is null and if it is, launches a request to retrieve it. It will then download the source.
	 * If the source is not null, directly download the source
	 * @param issueKiosk the issue from which the source comes
	 * @param sourceId the source need to be checked
	 */
	protected void checkSourceAndDownload(@NonNull final IssueKiosk issueKiosk, @NonNull final String sourceId) {
		SourceKiosk source = issueKiosk.getSourceKiosk(sourceId);
		if (source != null) {
			if (TextUtils.isEmpty(source.getUrl())) {
				performLockUserInterface(true);
				retrievedSourcesForIssueGot(issueKiosk, sourceId, new KioskKitSourceListener() {
					@Override
					public void onSourceRetrieved(Issue updatedIssue, Source retrievedSourceKiosk, ConnectionError e) {
						performLockUserInterface(false);
						if (ConnectionError.isSuccess(e)) {
							IssueKiosk updatedIssueKiosk = updateAndGetIssueKioskFromCache(updatedIssue, true);
							if (updatedIssueKiosk != null) {
								performDownload(updatedIssueKiosk, sourceId);
							}
						}
					}
				});
			} else {
				performDownload(issueKiosk, sourceId);
			}
		}
	}

	/**
	 * This function will launch the retrieve and then the zave download.
	 * Then it will perform a refresh on the issueKiosk.
	 * @param issueKiosk the issue to download
	 * @param sourceId the source of the given issue to download
	 */
	protected void performDownload(@NonNull final IssueKiosk issueKiosk, @NonNull final String sourceId) {
		SourceKiosk source = issueKiosk.getSourceKiosk(sourceId);
		if (source != null) {
			if (!TextUtils.isEmpty(source.getHash())) {
				SettingsManager.addIssueHash(_context, issueKiosk.getId(), sourceId, source.getHash());
			}

			ZaveDownloadManager dlManager = ZaveDownloadManager.getInstance(_context);
			String issueId = IssueKioskUtils.getZaveId(issueKiosk, sourceId);

			saveLastVersionNumber(_context, issueKiosk, source);

			if (!dlManager.isDownloaded(issueId)) {
				source.setDownloadStarted(false);
				source.setDownloading(true);

				source.setGlobalDownloadProgress(dlManager.getGlobalProgress(issueId));
				source.setFirstPartDownloadProgress(dlManager.getFirstPartProgress(issueId));
				performIssueUpdated(issueKiosk);

				boolean isPreview = issueKiosk.getSourceKiosk(sourceId).getType() == SourceInfo.SourceType.PREVIEW;
				TaskInfo taskDl = getTaskInfoDownloader(issueKiosk, isPreview);
				HashMap<String, Object> metadatas = new HashMap<>();
				metadatas.put(METADATAS_KEY_ISSUE_ID, issueKiosk.getId());
				metadatas.put(METADATAS_KEY_SOURCE_ID, sourceId);

				ZaveDownloadManager.ZaveType zaveType = source.getKind() == SourceInfo.SourceKind.MULTI_PART ? ZaveDownloadManager.ZaveType.MULTIPART : ZaveDownloadManager.ZaveType.SINGLEPART;
				dlManager.getZave(_context, issueId, source.getUrl(), source.getDRM(), taskDl, zaveType, null, null, source.getParts(), metadatas);
			} else {
				source.setGlobalDownloadProgress(100);
				source.setFirstPartDownloadProgress(100);
				source.setReadable(true);
				source.setDownloadStarted(false);
				source.setDownloaded(true);
				performIssueUpdated(issueKiosk);
			}
		}
	}

	/**
	 * Launch the reader with Intent
	 * @param activity the activity trying to launch the reader
	 * @param issue the issue to launch
	 * @param sourceId the id of the source we want to launch
	 * @param readerExtras Extras options that can be added to the Intent launching the reader, data should be serializable
	 */
	protected void launchReader(@NonNull Activity activity, @NonNull IssueKiosk issue, @NonNull String sourceId, @Nullable Map<String, Object> readerExtras) {
		SourceKiosk source = issue.getSourceKiosk(sourceId);
		if (source != null) {
			if (readerExtras == null) {
				readerExtras = new HashMap<>();
			}

			if (source.getType() == SourceInfo.SourceType.CONTENT) {
				Date dateRead = new Date();
				issue.setReadDate(dateRead);
				issue.setRead(true);
				saveIssue(issue, false);
			}

			boolean isLegacyZaveDownloaded = false;
			String legacyZavePath = null;
			if (CHECK_LEGACY_FOLDER) {
				/* Legacy zave support */
				String legacyZaveId = issue.getId() + (issue.getSourceKiosk(sourceId).getType() == SourceInfo.SourceType.PREVIEW ? "-preview" : "");
				legacyZavePath = KioskConstants.buildLegacyIssueFilePath(activity, legacyZaveId);
				isLegacyZaveDownloaded = ZaveDownloadManager.getInstance(activity).isDownloaded(legacyZaveId, legacyZavePath);
			}

			String zaveId = IssueKioskUtils.getZaveId(issue, sourceId);
			String zavePath = ZaveDownloadManager.getInstance(activity).getFinalDestPath(zaveId);

			boolean isAlreadyDownloaded = ZaveDownloadManager.getInstance(activity).isDownloaded(zaveId);
			boolean isAlreadyDownloading = ZaveDownloadManager.getInstance(activity).getTaskFromZaveId(zaveId) != null;
			boolean isMultipart = source.getKind() == SourceInfo.SourceKind.MULTI_PART;

			if (!isLegacyZaveDownloaded && isMultipart && !isAlreadyDownloaded && !isAlreadyDownloading) {
				// If zave is not downloaded and not downloading
				download(activity, issue, sourceId);
			}
			if (_kkController.getEducationData() != null) {
				readerExtras.put(READER_EXTRA_EDUCATION_DATA, _kkController.getEducationData());
			}
			if (_kkController.getAnnotationData() != null) {
				readerExtras.put(READER_EXTRA_ANNOTATION_DATA, _kkController.getAnnotationData());
			}
			if (_kkController.getUserData() != null) {
				readerExtras.put(READER_EXTRA_USER_DATA, _kkController.getUserData());
			}
			readerExtras.put(METADATAS_KEY_UNIQUE_ID, zaveId);
			readerExtras.put(READER_EXTRA_ISSUE_DATA, issue);
			ReadingHistoryData readingHistoryData = new ReadingHistoryData();
			/* Get last location data from database */
			String issueId = issue.getId();
			ReadingHistoryData.LocationInfos lastSourceLocation = _kkController.getLastSourceLocationFromDatabase(issueId, sourceId);
			String lastCrossLocation = _kkController.getLastCrossLocationFromDatabase(issueId);
			/* Set last location data */
			readingHistoryData.prepareForReaderLaunch(issueId, sourceId, _kkController.getRelativeUTC(), _kkController.getServerTimeOffset(), lastSourceLocation, lastCrossLocation);
			readerExtras.put(READER_EXTRA_READING_HISTORY, readingHistoryData);

			/* Add event receiver to register current reading */
			final OnReaderPause pauseListenerEvent = new OnReaderPause() {
				@Override
				public void onReaderPause(Intent intent) {
					if (intent.hasExtra(READER_EXTRA_READING_HISTORY)) {
						ReadingHistoryData readingHistoryData = (ReadingHistoryData) intent.getExtras().getSerializable(READER_EXTRA_READING_HISTORY);
						if (readingHistoryData != null) {
							_kkController.logRemoteReadingHistoryForSource(readingHistoryData);
							_issueService.invalidateReadingHistoryCache();
						}
					}
				}
			};
			final OnReaderFinish finishListenerEvent = new OnReaderFinish() {

				@Override
				public void onReaderFinish(Intent intent) {
					DispatchListenersManager.getInstance().removeListener(OnReaderPause.class, pauseListenerEvent);
					DispatchListenersManager.getInstance().removeListener(OnReaderFinish.class, this);
					if (intent.hasExtra(READER_EXTRA_READING_HISTORY)) {
						ReadingHistoryData readingHistoryData = (ReadingHistoryData) intent.getExtras().getSerializable(READER_EXTRA_READING_HISTORY);
						if (readingHistoryData != null) {
							_kkController.logRemoteReadingHistoryForSource(readingHistoryData);
							_issueService.invalidateReadingHistoryCache();
						}
					}
				}
			};
			if (!activity.isFinishing()) {
				DispatchListenersManager.getInstance().addListener(OnReaderPause.class, pauseListenerEvent);
				DispatchListenersManager.getInstance().addListener(OnReaderFinish.class, finishListenerEvent);
				onReaderCalled(activity, issue, sourceId, zaveId, isLegacyZaveDownloaded ? legacyZavePath : zavePath, readerExtras);
			}
		}
	}

	// METHODS

	/**
	 * This function launches the internal Read, which will check if the issue needs to be updated and then launch the reader
	 * @param activity the activity trying to launch the reader
	 * @param issue the issue to read
	 * @param sourceId the id of the source we want to launch
	 * @param readerExtras Extras options that can be added to the Intent launching the reader, data should be serializable
	 */
	@Override
	public void read(@NonNull Activity activity, @NonNull IssueKiosk issue, @NonNull String sourceId, @Nullable Map<String, Object> readerExtras) {
		final SourceKiosk source = issue.getSourceKiosk(sourceId);
		if (source != null) {
			final String finalSourceId = sourceId;
			final Activity finalActivity = activity;
			final Map<String, Object> finalReaderExtras = readerExtras;
			final IssueKiosk finalIssue = issue;

			if (TextUtils.isEmpty(source.getUrl())) {
				// url is empty so we have to retrieve source from API
				performLockUserInterface(true);

				retrievedSourcesForIssueGot(issue, sourceId, new KioskKitSourceListener() {
					@Override
					public void onSourceRetrieved(Issue updatedIssue, Source retrievedSourceKiosk, ConnectionError e) {
						IssueKiosk updatedIssueKiosk = updateAndGetIssueKioskFromCache(updatedIssue, true);
						if (updatedIssueKiosk != null) {
							performLockUserInterface(false);
							internalRead(finalActivity, updatedIssueKiosk, finalSourceId, finalReaderExtras);
						}
					}
				});
			} else {
				internalRead(finalActivity, finalIssue, finalSourceId, finalReaderExtras);
			}
		}
	}

	/**
	 * This function will check if a new version exists and act consequently. This function can remove the current zave to start a new
	 * download or launch the reader.
	 * @param activity the activity trying to launch the reader
	 * @param issue the issue to read
	 * @param sourceId the id of the source we want to launch
	 * @param readerExtras Extras options that can be added to the Intent launching the reader, data should be serializable
	 */
	protected void internalRead(@NonNull final Activity activity, @NonNull final IssueKiosk issue, @NonNull final String sourceId, @Nullable final Map<String, Object> readerExtras) {
		SourceKiosk source = issue.getSourceKiosk(sourceId);
		if (source != null) {
			int lastVersion = loadLastVersionNumber(activity, issue, source);
			boolean needUpdate = lastVersion != -1 && source.getVersion() > lastVersion;

			if (needUpdate && source.getKind() == SourceInfo.SourceKind.MULTI_PART && !source.isDownloaded()) {
				deleteZave(issue, sourceId, new OnDeletedListener() {

					@Override
					public void onDeleted() {
						download(activity, issue, sourceId);
					}
				});
			} else if (needUpdate && Internet.checkInternetConnection(activity)) {
				showUpdateVersionDialog(activity, issue, sourceId, readerExtras);
			} else {
				launchReader(activity, issue, sourceId, readerExtras);
			}
		}
	}

	/**
	 * This function cancels the current download of the zave
	 * @param context the activity trying to cancel the download
	 * @param issue the issue from download to cancel
	 * @param sourceId the id of the source of the issue from which the download must be cancelled
	 */
	@Override
	public void cancelDownload(@NonNull final Context context, @NonNull final IssueKiosk issue, @Nullable String sourceId) {
		Source source = issue.getSourceKiosk(sourceId);
		if (source == null) {
			source = IssueKioskUtils.getBestSource(context, issue, SourceInfo.SourceType.CONTENT);
		}

		if (source != null) {
			final String issueId = IssueKioskUtils.getZaveId(issue, source.getId());
			long taskId = ZaveDownloadManager.getInstance(context).getDownloadTaskIdForZaveId(issueId);
			final String sourceIdCopy = source.getId();
			TasksManagerProxy taskManagerProxy = TasksManagerProxy.getInstance(context);
			taskManagerProxy.find(taskId, new TasksManagerProxy.SearchTaskRequestListener() {
				@Override
				public void onTaskRequestReturned(Task<?, ?, ?> res) {
					if (res != null) {
						res.head().cancel(false);
						issue.getSourceKiosk(sourceIdCopy).setDownloadCancelling(true);
						performIssueUpdated(issue);
					}
				}
			});
		}
	}

	/**
	 * This functions downloads the zave associated to the given IssueKiosk
	 * @param context the activity trying to download the zave
	 * @param issue the issue from which the zave will be downloaded
	 * @param sourceId the id of the source we want to download
	 */
	@Override
	public void download(@NonNull final Context context, @NonNull final IssueKiosk issue, @Nullable final String sourceId) {
		Source source = issue.getSourceKiosk(sourceId);
		if (source == null) {
			source = IssueKioskUtils.getBestSource(context, issue, SourceInfo.SourceType.CONTENT);
		}

		if (source != null) {
			boolean isInternetAvailable = Internet.checkInternetConnection(context);
			boolean isSDCardAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (isSDCardAvailable) {
				if (isInternetAvailable) {
					// Download main source
					checkSourceAndDownload(issue, source.getId());
				} else {
					onConnectivityAvailable(false);
				}
			} else {
				onSDCardAvailable(false);
			}
		}
	}

	/**
	 * This functions buys a product of the given IssueKiosk
	 * @param activity the activity trying to buy the product
	 * @param issue the issue from which the product must be bought
	 */
	@Override
	public void buy(@NonNull final Activity activity, @NonNull final IssueKiosk issue) {
		buy(activity, issue, SourceInfo.SourceType.CONTENT, SourceInfo.SourceFormatType.AVEMAG);
	}

	public void buy(@NonNull final Activity context, @NonNull final IssueKiosk issue, @NonNull final SourceInfo.SourceType sourceType, @NonNull final SourceInfo.SourceFormatType formatType) {
		buy(context, issue, sourceType, formatType, null);
	}

	/**
	 * This functions buys a product of the given IssueKiosk
	 * @param context the activity trying to buy the product
	 * @param issue the issue from which the product must be bought
	 * @param sourceType the source type of the product to buy
	 * @param formatType the format of the product to buy
	 * @param listener the listener to launch
	 */
	@Override
	public void buy(@NonNull final Activity context, @NonNull final IssueKiosk issue, @NonNull final SourceInfo.SourceType sourceType, @NonNull final SourceInfo.SourceFormatType formatType,
			@NonNull final KioskKitPurchaseListener listener) {

		performLockUserInterface(true);

		_issueService.buyIssue(context, issue, null, new KioskKitPurchaseListener() {

			@Override
			public void onPurchaseCompleted(String trackId, String innerKitProductForBuyId) {
				invalidateCaches();

				// if user already downloaded the Preview then we have to delete this source
				// at this point, it's okay to say that preview source has been deleted because, as we launch download on bought content source, preview deletion is done on another thread
				for (Source source : issue.getSources()) {
					if (source.getType() == SourceInfo.SourceType.PREVIEW) {
						deleteZave(issue, source.getId(), null);
					}
				}
				onPurchaseSuccess(trackId, innerKitProductForBuyId, issue, sourceType, formatType);

				if (listener != null) {
					listener.onPurchaseCompleted(trackId, innerKitProductForBuyId);
				}
			}

			@Override
			public void onPurchaseFailed(String trackId, ConnectionError error, boolean errorMessageAlreadyShown) {
				IssueManagerImpl.this.onPurchaseFailed(context, trackId, error, errorMessageAlreadyShown, issue);

				if (listener != null) {
					listener.onPurchaseFailed(trackId, error, errorMessageAlreadyShown);
				}
			}
		});
	}

	/**
	 * This function will delete the zave from the zavePath
	 * @param issue the issue to delete
	 * @param sourceId the sourceId of the issue we want to launch the deletion
	 */
	public void deleteZave(@NonNull final IssueKiosk issue, @NonNull final String sourceId, @Nullable final OnDeletedListener onDeletedListener) {
		if (issue.getSourceKiosk(sourceId) != null) {
			issue.getSourceKiosk(sourceId).setDeleting(true);
			performIssueUpdated(issue);
		}

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				FileUtils.deleteDirectory(ZaveDownloadManager.getInstance(_context).getFinalDestPath(IssueKioskUtils.getZaveId(issue, sourceId)));

				if (CHECK_LEGACY_FOLDER) {
					/* Clean legacy folders */
					FileUtils.deleteDirectory(KioskConstants.buildLegacyIssueFilePath(_context, issue.getId()));
					FileUtils.deleteDirectory(KioskConstants.buildLegacyIssueFilePath(_context, issue.getId() + "-preview"));
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (issue.getSourceKiosk(sourceId) != null) {
					issue.getSourceKiosk(sourceId).setDownloaded(false);
					issue.getSourceKiosk(sourceId).setReadable(false);
					issue.getSourceKiosk(sourceId).setGlobalDownloadProgress(0);
					issue.getSourceKiosk(sourceId).setFirstPartDownloadProgress(0);
					issue.getSourceKiosk(sourceId).setDeleting(false);
				}
				performIssueUpdated(issue);

				if (onDeletedListener != null) {
					onDeletedListener.onDeleted();
				}
			}
		};
		task.execute(null, null, null);
	}

	/**
	 * Delete the content of the reference issue in background thread (asynchronously)
	 * Receivers would be notified of this update when this operation is finished by observing IssueKiosk.
	 * IssueKiosk are notified after zave is deleted from device or from cache.
	 * @param sources List of Sources to delete
	 * @param onDeletedListener called once all the sources have been deleted
	 */
	public void deleteZave(@NonNull final List<SourceKiosk> sources, @Nullable final OnDeletedListener onDeletedListener) {
		if ((sources == null) || (sources.isEmpty())) {
			return;
		}

		for (SourceKiosk currentSource : sources) {
			currentSource.setDeleting(true);
			performIssueUpdated(currentSource.getIssue().getId());
		}

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				for (SourceKiosk currentSource : sources) {
					FileUtils.deleteDirectory(ZaveDownloadManager.getInstance(_context).getFinalDestPath(IssueKioskUtils.getZaveId(currentSource.getIssue(), currentSource.getId())));
					if (CHECK_LEGACY_FOLDER) {
						/* Clean legacy folders */
						FileUtils.deleteDirectory(KioskConstants.buildLegacyIssueFilePath(_context, currentSource.getIssue().getId()));
						FileUtils.deleteDirectory(KioskConstants.buildLegacyIssueFilePath(_context, currentSource.getIssue().getId() + "-preview"));
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				for (SourceKiosk currentSource : sources) {
					currentSource.setDownloaded(false);
					currentSource.setReadable(false);
					currentSource.setGlobalDownloadProgress(0);
					currentSource.setFirstPartDownloadProgress(0);
					currentSource.setDeleting(false);

					performIssueUpdated(currentSource.getIssue().getId());
				}

				if (onDeletedListener != null) {
					onDeletedListener.onDeleted();
				}
			}
		};
		task.execute(null, null, null);
	}

	/**
	 * This function deletes all the zave of the given IssueKiosk
	 * @param issue the issue for which the zave need to be deleted
	 */
	@Override
	public void deleteZaves(@NonNull IssueKiosk issue) {
		for (Source source : issue.getSources()) {
			deleteZave(issue, source.getId(), null);
		}
	}

	/**
	 * This function refresh all the data comming from a subscription
	 * @param issueKiosk  the issue to refresh
	 */
	@Override
	public void acquiredFromSubscription(@NonNull final IssueKiosk issueKiosk) {
		_issueService.retrieveIssue(issueKiosk.getId(), 2, new Callback<Issue>() {
			@Override
			public void callback(@Nullable Issue issue, int outputFlag, @NonNull ConnectionError connectionError) {
				if (issue == null) {
					return;
				}
				issueKiosk.setAcquired(issue.isAcquired());
				saveIssue(issueKiosk, true);
				performIssueUpdated(issueKiosk);
			}
		});
	}

	/**
	 * This function is used to set the last zave version
	 * @param context the context used to retrieved the issue
	 * @param issue the issue for which the source need to be saved
	 * @param source the source to save
	 */
	public static void saveLastVersionNumber(@NonNull Context context, @NonNull Issue issue, @NonNull SourceInfo source) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_LAST_ISSUE_VERSION_NUMBER, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt(IssueKioskUtils.getZaveId(issue, source.getId()), source.getVersion());
		e.apply();
	}

	/**
	 * This function is used to get the last zave version
	 * @param context the context used to retrieved the issue
	 * @param issue the issue for which the source need to be read
	 * @param source the source to read
	 */
	public static int loadLastVersionNumber(@NonNull Context context, @NonNull Issue issue, @NonNull SourceInfo source) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_LAST_ISSUE_VERSION_NUMBER, Context.MODE_PRIVATE);
		return prefs.getInt(IssueKioskUtils.getZaveId(issue, source.getId()), -1);
	}

	/**
	 * This function is used to set the last zave version
	 * @param context the context used to retrieved the issue
	 * @param issue the issue for which the source need to be saved
	 * @param source the source to save
	 */
	public static void saveLastVersionNumber(@NonNull Context context, @NonNull Issue issue, @NonNull Source source) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_LAST_ISSUE_VERSION_NUMBER, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt(IssueKioskUtils.getZaveId(issue, source.getId()), source.getVersion());
		e.apply();
	}

	/**
	 * This function is used to get the last zave version
	 * @param context the context used to retrieved the issue
	 * @param issue the issue for which the source need to be read
	 * @param source the source to read
	 */
	public static int loadLastVersionNumber(@NonNull Context context, @NonNull Issue issue, @NonNull Source source) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_LAST_ISSUE_VERSION_NUMBER, Context.MODE_PRIVATE);
		return prefs.getInt(IssueKioskUtils.getZaveId(issue, source.getId()), -1);
	}

	/**
	 * This function shows a dialog to proceed the download of a new zave
	 * @param activity the activity trying to launch the zave download
	 * @param issue the issue to download
	 * @param sourceId the sourceId of the IssueKiosk for which the dialog shows
	 * @param readerExtras Extras options that can be added to the Intent launching the reader, data should be serializable
	 */
	protected void showUpdateVersionDialog(@NonNull final Activity activity, @NonNull final IssueKiosk issue, @NonNull final String sourceId, @Nullable final Map<String, Object> readerExtras) {
		// Ask question
		String title = _context.getString(R.string.afdpkw_dialog_title_information);
		String question = _context.getString(R.string.a_new_version_is_now_available__would_you_like_to_update_it__);
		performShowInfoDialog(android.R.drawable.ic_dialog_alert, title, question, new DialogUtils.SimpleQuestionListener() {

			@Override
			public void dialogResponse(boolean positiveAnswer, Object tagBundle) {
				if (positiveAnswer) {
					deleteZave(issue, sourceId, new OnDeletedListener() {

						@Override
						public void onDeleted() {
							download(activity, issue, sourceId);
						}
					});
				} else {
					launchReader(activity, issue, sourceId, readerExtras);
				}
			}

			@Override
			public void dialogCancelled(Object tagBundle) {
			}
		});
	}

	public void bindResources() {

	}

	/**
	 * Binds the given issues asynchronously
	 */
	public void bindIssues(@NonNull final List<IssueKiosk> issues) {
		IssueKioskUtils.asyncBindIssue(_context, issues);
	}

	/**
	 * This function resets the downloading state of the issue
	 * @param localIssue the issue to check
	 * @param localSourceId the source of the issue we want to update
	 */
	protected void resetDownloadState(@NonNull final IssueKiosk localIssue, @NonNull final String localSourceId) {
		SourceKiosk sourceKiosk = localIssue.getSourceKiosk(localSourceId);
		String zaveIdPrefs = IssueKioskUtils.getZaveId(localIssue, localSourceId);

		if (sourceKiosk != null) {
			sourceKiosk.setDownloadStarted(false);
			sourceKiosk.setDownloading(false);
			sourceKiosk.setDownloadCancelling(false);

			if (sourceKiosk.getKind() == SourceInfo.SourceKind.MULTI_PART) {
				sourceKiosk.setGlobalDownloadProgress(ZaveDownloadManager.getInstance(_context).getGlobalProgress(zaveIdPrefs));
				sourceKiosk.setFirstPartDownloadProgress(ZaveDownloadManager.getInstance(_context).getFirstPartProgress(zaveIdPrefs));
				sourceKiosk.setDownloaded(ZaveDownloadManager.getInstance(_context).isDownloaded(zaveIdPrefs));
				sourceKiosk.setReadable(ZaveDownloadManager.getInstance(_context).isFirstPartDownloaded(zaveIdPrefs));
			} else {
				sourceKiosk.setGlobalDownloadProgress(0);
				sourceKiosk.setFirstPartDownloadProgress(0);
				sourceKiosk.setDownloaded(false);
				sourceKiosk.setReadable(false);
			}
		}
		performIssueUpdated(localIssue);
	}

	/**
	 * When purchase is a success
	 * @param trackId Requested transaction unique ID (receipt)
	 * @param innerKitProductForBuyId Associated InnerKitProduct of the IssueKiosk
	 * @param localIssue the issue to purchase
	 * @param sourceType the source type
	 * @param formatType the format type
	 */
	protected void onPurchaseSuccess(final String trackId, @NonNull final String innerKitProductForBuyId, @NonNull final IssueKiosk localIssue, @NonNull final SourceInfo.SourceType sourceType,
			@NonNull final SourceInfo.SourceFormatType formatType) {
		IssueKiosk issueKiosk = getIssueKioskFromCache(localIssue.getId());

		performLockUserInterface(false);

		if (issueKiosk != null) {
			issueKiosk.setBuying(false);
			issueKiosk.setAcquired(true);
			saveIssue(issueKiosk, true);
			performIssueUpdated(issueKiosk);
		}
	}

	/**
	 * When purchase fails
	 * @param context the activity trying to buy the issue
	 * @param trackId Requested transaction unique ID (receipt)
	 * @param connectionError the error that occured during purchase
	 * @param errorMessageAlreadyShown if the error message has already been shown to the user
	 * @param localIssue the issue to purchase
	 */
	protected void onPurchaseFailed(@NonNull final Activity context, String trackId, ConnectionError connectionError, boolean errorMessageAlreadyShown, IssueKiosk localIssue) {
		performLockUserInterface(false);

		IssueKiosk issueKiosk = null;
		if (localIssue != null) {
			issueKiosk = getIssueKioskFromCache(localIssue.getId());
		}

		if (issueKiosk != null) {
			issueKiosk.setBuying(false);
			saveIssue(issueKiosk, true);
		}

		if (connectionError.getType() == ConnectionError.ConnectionErrorType.ConsumableAlreadyBoughtError && localIssue != null && !errorMessageAlreadyShown) {

			if (!context.isFinishing()) {
				String title = context.getString(R.string.error);
				String question = context.getString(R.string.an_error_occurred_during_google_play_startup__do_you_want_to_retry_);
				String positiveText = context.getString(android.R.string.yes);
				String negativeText = context.getString(android.R.string.no);

				final Activity activity = context;
				final IssueKiosk issue = localIssue;
				DialogUtils.showSimpleQuestionDial(context, R.style.ThemeLightAlertDialog, 0, title, question, positiveText, negativeText, new DialogUtils.SimpleQuestionListener() {

					@Override
					public void dialogResponse(boolean positiveAnswer, Object tagBundle) {
						if (positiveAnswer) {
							buy(activity, issue);
						}
					}

					@Override
					public void dialogCancelled(Object tagBundle) {
					}
				}, null);
			}
		} else if (connectionError.getType() == ConnectionError.ConnectionErrorType.IssueAlreadyBoughtError) {
			// You must manage the 'IssueAlreadyBoughtError' inside your view
			Log.w(LOG_TAG, "You must manage the 'IssueAlreadyBoughtError' inside your view");
		}
	}

	// ZaveDownloadListener

	@Override
	public void onFirstPartCompleted(String id, HashMap<String, Object> metadatas, boolean multiPart) {
		String issueId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_ISSUE_ID, "");
		String sourceId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_SOURCE_ID, "");
		IssueKiosk issueKiosk = getIssueKioskFromCache(issueId);
		if (issueKiosk != null) {
			SourceKiosk foundSourceKiosk = issueKiosk.getSourceKiosk(sourceId);
			if (foundSourceKiosk != null) {
				foundSourceKiosk.setReadable(true);
				foundSourceKiosk.setFirstPartDownloadProgress(100);
			}
		}
		performIssueUpdated(issueKiosk);
	}

	@Override
	public void onProgressChanged(String id, HashMap<String, Object> metadatas, int globalProgress, int firstPartProgress) {
		String issueId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_ISSUE_ID, "");
		String sourceId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_SOURCE_ID, "");
		IssueKiosk issueKiosk = getIssueKioskFromCache(issueId);
		if (issueKiosk != null) {
			SourceKiosk sourceKiosk = issueKiosk.getSourceKiosk(sourceId);
			if (sourceKiosk != null) {
				sourceKiosk.setDownloadStarted(true);
				sourceKiosk.setDownloading(true);
				sourceKiosk.setFirstPartDownloadProgress(firstPartProgress);
				sourceKiosk.setGlobalDownloadProgress(globalProgress);
			}
		}
		performIssueUpdated(issueKiosk);
	}

	@Override
	public void onCanceled(String id, HashMap<String, Object> metadatas) {
		String issueId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_ISSUE_ID, "");
		String sourceId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_SOURCE_ID, "");
		IssueKiosk issueKiosk = getIssueKioskFromCache(issueId);
		if (issueKiosk != null && issueKiosk.getSourceKiosk(sourceId).getKind() == SourceInfo.SourceKind.MULTI_PART) {
			// Unlock downloading as this is a multi parts download that have been canceled
			SettingsManager.addIssueHash(_context, issueId, sourceId, "");
		}

		if (issueKiosk != null) {
			resetDownloadState(issueKiosk, sourceId);
		}
	}

	@Override
	public void onCompleted(String id, HashMap<String, Object> metadatas) {
		String issueId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_ISSUE_ID, "");
		String sourceId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_SOURCE_ID, "");
		IssueKiosk issueKiosk = getIssueKioskFromCache(issueId);
		if (issueKiosk != null) {
			SourceKiosk sourceKiosk = issueKiosk.getSourceKiosk(sourceId);
			if (sourceKiosk != null) {
				sourceKiosk.setDownloadStarted(false);
				sourceKiosk.setDownloading(false);
				sourceKiosk.setDownloadCancelling(false);
				sourceKiosk.setFirstPartDownloadProgress(100);
				sourceKiosk.setGlobalDownloadProgress(100);
				sourceKiosk.setDownloaded(true);
				sourceKiosk.setReadable(true);
			}
		}
		performIssueUpdated(issueKiosk);
	}

	@Override
	public void onExceptionOccurred(String id, HashMap<String, Object> metadatas, Exception viewException) {
		String issueId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_ISSUE_ID, "");
		String sourceId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_SOURCE_ID, "");
		IssueKiosk issueKiosk = getIssueKioskFromCache(issueId);

		if (issueKiosk != null) {
			SettingsManager.addIssueHash(_context, issueId, sourceId, null);
			resetDownloadState(issueKiosk, sourceId);
		}

		if (viewException != null) {
			if (!(viewException instanceof CancellationException)) {
				ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.IssueNotFoundError);
				performIssuesErrorOccurred(error);
			}
		}
	}

	// ON MemoryUpdateListener

	@Override
	public void onMemoryUpdateIssue() {
	}

	// Listeners

	/**
	 * Method to delegate relevant IssueManagerListener to receivers
	 * @param connectionError the error that occured while retrieving a IssueKiosk
	 */
	protected void performIssuesErrorOccurred(ConnectionError connectionError) {
		for (final IssueManagerListener issueManagerListener : _issueManagerListeners) {
			issueManagerListener.onIssuesErrorOccurred(connectionError);
		}
	}

	/**
	 * Notifies the observers of the given IssueKiosk
	 */
	protected void performIssueUpdated(@NonNull IssueKiosk issueKiosk) {
		if (issueKiosk != null) {
			issueKiosk.notifyObservers();
		}
	}

	protected void performIssueUpdated(@NonNull String issueID) {
		IssueKiosk kiosk = getIssueKioskFromCache(issueID);
		performIssueUpdated(kiosk);
	}


	/**
	 * Method to delegate relevant IssueManagerListener to receivers
	 * @param lock to determine if the loading is initialized or ended
	 */
	protected void performLockUserInterface(boolean lock) {
		for (final IssueManagerListener issueManagerListener : _issueManagerListeners) {
			issueManagerListener.onLockUserInterface(lock);
		}
	}

	/**
	 * Register broadcast receivers
	 */
	private void registerBroadcastReceivers() {
		if (!_registerSDCard) {
			registerSDReceiver();
		}
		if (!_registerConnectivity) {
			registerConnectivityReceiver();
		}
	}

	protected BroadcastReceiver _connectivityReceiver = null;

	protected BroadcastReceiver _sdCardReceiver = null;

	protected boolean _registerSDCard = false;

	protected boolean _registerConnectivity = false;

	/**
	 * This function unregister all observers of the IssueManager
	 */
	protected void unregisterBroadcastReceivers() {
		unregisterSDCardReceiver();
		unregisterConnectivityReceiver();
	}

	/**
	 * This method is called when we have the information that the connectivity is available We can override this function to have a specific action
	 * @param isInternetAvailable if an internet connection is available
	 */
	protected void onConnectivityAvailable(boolean isInternetAvailable) {
		if (!isInternetAvailable) {
			performShowInfoDialog(android.R.drawable.ic_dialog_alert, _context.getResources().getString(R.string.no_connection), _context.getResources().getString(R.string.no_network__please_try_again),
					null);
		}
	}

	private void registerConnectivityReceiver() {
		if (!_registerConnectivity) {
			_registerConnectivity = true;
			IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			try {
				_context.registerReceiver(_connectivityReceiver, intentFilter);
			} catch (IllegalArgumentException e) {
				Log.e("IllegalArgException", e.toString());
			}
		}
	}

	private void unregisterConnectivityReceiver() {
		if ((_connectivityReceiver != null) && _registerConnectivity) {
			try {
				_context.unregisterReceiver(_connectivityReceiver);
				_registerConnectivity = false;
				_connectivityReceiver = null;
			} catch (IllegalArgumentException e) {
				Log.e("IllegalArgException", e.toString());
			}
		}
	}

	/**
	 * This method is called when we have the information that the SDcard is available We can override this function to have a specific action
	 */
	protected void onSDCardAvailable(boolean isSDCardAvailable) {
		if (!isSDCardAvailable) {
			String title = _context.getString(R.string.error);
			String question = _context.getString(android.R.string.no);
			performShowInfoDialog(android.R.drawable.ic_dialog_alert, title, question, null);
		}
	}

	private void registerSDReceiver() {
		if (_sdCardReceiver == null) {
			_sdCardReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
				}
			};
		}
		if (!_registerSDCard) {
			_registerSDCard = true;
			final IntentFilter ejectFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
			ejectFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			ejectFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			ejectFilter.addDataScheme("file");
			try {
				_context.registerReceiver(_sdCardReceiver, ejectFilter);
			} catch (IllegalArgumentException e) {
				Log.e("IllegalArgException", e.toString());
			}
		}
	}

	private void unregisterSDCardReceiver() {
		if ((_sdCardReceiver != null) && _registerSDCard) {
			try {
				_context.unregisterReceiver(_sdCardReceiver);
				_registerSDCard = false;
				_sdCardReceiver = null;
			} catch (IllegalArgumentException e) {
				Log.e("IllegalArgException", e.toString());
			}
		}
	}

	@Override
	public void invalidateRequestCache() {
		_issueService.invalidateRequestCache();
	}

	@Override
	public void invalidateQueriesCache() {
		_issueService.invalidateQueriesCache();
	}

	@Override
	public void invalidateCaches() {
		invalidateRequestCache();
		invalidateQueriesCache();
	}

	@Override
	public void setReadDialogListener(KioskDialogListener kioskDialogListener) {
		setKioskDialogListener(kioskDialogListener);
	}

	@Override
	public void retrieveIssueKiosk(@NonNull String issueId, final int flags, final @NonNull Callback<IssueKiosk> callback) {
		_issueService.retrieveIssue(issueId, flags, new Callback<Issue>() {
			@Override
			public void callback(@Nullable Issue result, int outputFlags, @NonNull ConnectionError e) {
				callback.callback(transformAndBind(result, flags), outputFlags, e);
			}
		});
	}

	@Override
	public void retrieveIssueKioskList(@NonNull List<String> issueIds, final int flags, final @NonNull Callback<List<IssueKiosk>> callback) {
		_issueService.retrieveIssues(issueIds, flags, new Callback<List<Issue>>() {
			@Override
			public void callback(@Nullable List<Issue> result, int outputFlags, @NonNull ConnectionError e) {
				callback.callback(transformAndBind(result, flags), outputFlags, e);
			}
		});
	}

	@Override
	public void retrieveIssueKioskListForTitle(@NonNull String titleId, final int flags, final @NonNull Callback<List<IssueKiosk>> callback) {
		_issueService.retrieveIssuesForTitle(titleId, flags, new Callback<List<Issue>>() {
			@Override
			public void callback(@Nullable List<Issue> result, int outputFlags, @NonNull ConnectionError e) {
				callback.callback(transformAndBind(result, flags), outputFlags, e);
			}
		});
	}

	@Override
	public void retrieveIssueKioskListForTitle(@NonNull String titleId, final int flags, final int rangeItemCount, final int rangeItemOffset, final @NonNull Callback<List<IssueKiosk>> callback) {
		_issueService.retrieveIssuesForTitle(titleId, flags, rangeItemCount, rangeItemOffset, new Callback<List<Issue>>() {
			@Override
			public void callback(@Nullable List<Issue> result, int outputFlags, @NonNull ConnectionError e) {
				callback.callback(transformAndBind(result, flags), outputFlags, e);
			}
		});
	}

	@Override
	public void retrieveIssueKioskListForCategory(@NonNull String categoryId, final int flags, final @NonNull Callback<List<IssueKiosk>> callback) {
		retrieveIssueKioskListForCategory(categoryId, flags, -1, -1, null, new Callback<List<IssueKiosk>>() {
			@Override
			public void callback(@Nullable List<IssueKiosk> result, int outputFlags, @NonNull ConnectionError e) {
				callback.callback(result, outputFlags, e);
			}
		});
	}

	@Override
	public void retrieveIssueKioskListForCategory(@NonNull String categoryId, final int flags, final int rangeItemCount, final int rangeItemOffset,
												  final @Nullable Map<String, Object> extraParameters, @NonNull final Callback<List<IssueKiosk>> callback) {
		_issueService.retrieveIssuesForCategory(categoryId, flags, rangeItemCount, rangeItemOffset, extraParameters, new Callback<List<Issue>>() {
			@Override
			public void callback(@Nullable List<Issue> result, int outputFlags, @NonNull ConnectionError e) {
				callback.callback(transformAndBind(result, flags), outputFlags, e);
			}
		});
	}

	@Override
	public void retrieveIssueKioskListFromUserLibrary(final int flags, final int rangeItemCount, final int rangeItemOffset,
													  final @Nullable Map<String, Object> extraParameters, @NonNull final Callback<List<IssueKiosk>> callback) {
		_issueService.retrieveIssuesFromUserLibrary(flags, rangeItemCount, rangeItemOffset, extraParameters, new Callback<List<Issue>>() {
			@Override
			public void callback(@Nullable List<Issue> result, int outputFlags, @NonNull ConnectionError e) {
				callback.callback(transformAndBind(result, flags), outputFlags, e);
			}
		});
	}

	@Override
	public void retrieveIssueKioskListPurchased(final int flags, final @Nullable Map<String, Object> extraParameters, @NonNull final Callback<List<IssueKiosk>> callback) {
		_issueService.retrieveIssuesPurchased(flags, extraParameters, new Callback<List<Issue>>() {
			@Override
			public void callback(@Nullable List<Issue> result, int outputFlags, @NonNull ConnectionError e) {
				callback.callback(transformAndBind(result, flags), outputFlags, e);
			}
		});
	}

	@Override
	public void retrieveIssueKioskListPurchased(final int flags, final int rangeItemCount, final int rangeItemOffset,
												final @Nullable java.util.Map<String, Object> extraParameters, final @Nullable PurchasedIssueFilter filter,
												final @Nullable PurchasedIssueOrder order, @NonNull final Callback<List<IssueKiosk>> callback) {
		_issueService.retrieveIssuesPurchased(flags, rangeItemCount, rangeItemOffset, extraParameters, filter, order, new Callback<List<Issue>>() {
			@Override
			public void callback(@Nullable List<Issue> result, int outputFlags, @NonNull ConnectionError e) {
				callback.callback(transformAndBind(result, flags), outputFlags, e);
			}
		});
	}

	@Override
	public void retrieveIssueKioskListWithSearchTerm(String searchTerm, final int flags, final @Nullable Map<String, Object> extraParameters, final @NonNull Callback<List<IssueKiosk>> callback) {
		_issueService.retrieveIssuesWithSearchTerm(searchTerm, flags, extraParameters, new Callback<List<Issue>>() {
			@Override
			public void callback(@Nullable List<Issue> result, int outputFlags, @NonNull ConnectionError e) {
				callback.callback(transformAndBind(result, flags), outputFlags, e);
			}
		});
	}

	@Override
	public void retrieveIssueKioskListBySearchTerm(String searchTerm, final int flags, final @NonNull Callback<List<IssueKiosk>> callback) {
		_issueService.retrieveIssuesWithSearchTerm(searchTerm, flags, null, new Callback<List<Issue>>() {
			@Override
			public void callback(@Nullable List<Issue> result, int outputFlags, @NonNull ConnectionError e) {
				callback.callback(transformAndBind(result, flags), outputFlags, e);
			}
		});
	}

	@Override
	public void retrieveLatestIssuesKioskForTitleIDs(@NonNull List<String> titleIDs, int rangeItemCount, int rangeOffsetCount,
													 @Nullable Date publishDateFilter, boolean groupBy, int numberOfIssueByGroup, final int flags,
													 final @NonNull Callback<List<IssueKiosk>> callback) {
		_issueService.retrieveLatestIssuesForTitleIDs(titleIDs, rangeItemCount, rangeOffsetCount, publishDateFilter, groupBy, numberOfIssueByGroup, flags, new Callback<List<Issue>>() {
			@Override
			public void callback(@Nullable List<Issue> result, int outputFlags, @NonNull ConnectionError e) {
				callback.callback(transformAndBind(result, flags), outputFlags, e);
			}
		});
	}

	@Override
	public void retrieveReadingHistory(final int flags, final int rangeItemCount, final int rangeItemOffset, final @NonNull Callback<List<ReadingHistoryEntry>> callback) {
		_issueService.retrieveReadingHistory(flags, rangeItemCount, rangeItemOffset, new Callback<List<ReadingHistoryEntry>>() {
			@Override
			public void callback(@Nullable List<ReadingHistoryEntry> result, int outputFlags, @NonNull ConnectionError e) {
				callback.callback(result, outputFlags, e);
			}
		});
	}

	@Override
	public void retrieveSearchableFields(final int flags, Callback<List<String>> callback) {
		_issueService.retrieveSearchableFields(flags, callback);
	}

	@Override
	public void search(final int flags, final List<SearchField> fields, final int rangeItemCount, final int rangeItemOffset, final Callback<SearchResponse> callback) {
		_issueService.search(flags, fields, rangeItemCount, rangeItemOffset, callback);
	}

	@Override
	public void search(final int flags, final List<SearchField> fields, final int rangeItemCount, final int rangeItemOffset, final LatLng center, final Callback<SearchResponse> callback) {
		_issueService.search(flags, fields, rangeItemCount, rangeItemOffset, center, callback);
	}

	@Override
	public void search(final int flags, final List<SearchField> fields, final int rangeItemCount, final int rangeItemOffset, final LatLng center, final GeoBox box, final Callback<SearchResponse> callback) {
		_issueService.search(flags, fields, rangeItemCount, rangeItemOffset, center, box, callback);
	}

	@Override
	public void search(final int flags, final List<SearchField> fields, final int rangeItemCount, final int rangeItemOffset, final LatLng center, final double r, final SearchRequestManager.RadiusUnit unit, final Callback<SearchResponse> callback) {
		_issueService.search(flags, fields, rangeItemCount, rangeItemOffset, center, r, unit, callback);
	}

	@Override
	public void search(final int flags, final String searchTerm, final int rangeItemCount, final int rangeItemOffset, final Callback<SearchResponse> callback) {
		_issueService.search(flags, searchTerm, rangeItemCount, rangeItemOffset, callback);
	}

	@Override
	public void deleteReadingHistoryEntries(@NonNull List<String> readingHistoryEntryIds) {
		_issueService.deleteReadingHistoryEntries(readingHistoryEntryIds);
	}

	/**
	 * Transform List of Issue to a List of IssueKiosk taken from and stored in the cache.
	 * @param issueList Issue input list
	 * @param flags Required flags
	 * @return binded List of IssueKiosk from the working Issue
	 */
	@Nullable
	private List<IssueKiosk> transformAndBind(List<Issue> issueList, int flags) {
		return (issueList != null) ? updateAndGetIssueKiosksFromCache(issueList, (flags | 0x200) > 0) : null;
	}

	@Nullable
	private IssueKiosk transformAndBind(Issue issue, int flags) {
		return (issue != null) ? updateAndGetIssueKioskFromCache(issue, (flags | 0x200) > 0) : null;
	}


	// Listeners

	// OnReaderCalledListener

	/**
	 * Add a listener to have the information when the reader is launched
	 */
	public interface OnReaderCalledListener {

		/**
		 * Callback method called when the reader is called
		 * @param context
		 * @param issue
		 * @param sourceId
		 * @param zaveId
		 * @param zavePath
		 * @param readerExtras
		 */
		void onReaderCalled(Activity context, IssueKiosk issue, String sourceId, String zaveId, String zavePath, Map<String, Object> readerExtras);
	}

	/**
	 * Add a listener to have the information when issue has been retrieved from ConnectionService
	 */
	public interface IssueManagerListener {

		/**
		 * If there is an error when we get the issues
		 * @param connectionError
		 */
		void onIssuesErrorOccurred(ConnectionError connectionError);

		/**
		 * Lock or unlock the user interface
		 * @param lockUI must lock the UI ?
		 */
		void onLockUserInterface(boolean lockUI);
	}

	/**
	 * Called once a zave deletion is finished
	 */
	public interface OnDeletedListener {

		/**
		 * Executed when deletion is ok
		 */
		void onDeleted();
	}
}
