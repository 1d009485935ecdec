/*
 * Keeps per-type remote user data (reading history, favorite titles and other types) in a local
 * ORMLite table and mirrors changes to the server through ConnectionHelper. Writes go to the
 * database first, then to the server when connected, or else into a per-type JSON queue in the
 * "KioskKitPreferences" SharedPreferences. synchronizeRemoteUserData pulls server changes, replays
 * those queues and notifies the registered synchronisation listeners once per fetched type.
 * Database reads answer through callback listeners. Inner billing listeners turn in-app purchase
 * results into ConnectionError reports.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.account.RemoteUserDataInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitReadingHistoryEntryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataSynchronisationListener;
import com.ralvavan.dp.kioskkit.model.ReadingHistoryEntry;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;
import com.ralvavan.framework.model.ReadingHistoryData;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.j256.ormlite.stmt.QueryBuilder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

	/**
	 * Used only to open the "KioskKitPreferences" SharedPreferences and to reach
	 * ConnectionErrorFactory.
	 */
	private Context _context;
	/**
	 * Supplies the RemoteUserData DAO that every local read, write and delete in this class goes
	 * through.
	 */
	private final KioskKitDataController _dataController;
	/**
	 * Every server request and both clock values (server time offset and relative UTC) come from
	 * this helper.
	 */
	private ConnectionHelper _connectionHelper;

	/**
	 * Converts each RemoteUserDataInfo from the server into a RemoteUserData tagged with the
	 * requested type. Nothing is stored here, so each caller decides whether to persist the
	 * converted rows.
	 */
	public void requestRemoteUserDataSince(@NonNull final RemoteUserDataInfo.Types type, long timestamp, @NonNull final KioskKitRemoteUserDataRetrievedListener listener) {
		_connectionHelper.getRemoteUserDataSince(type, timestamp, new RemoteUserDataInfoRetrievedListener() {
			@Override
			public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @NonNull ConnectionError error, Collection<RemoteUserDataInfo> result) {
				Collection<RemoteUserData> converted = null;
				// A null or empty server result is forwarded as null rather than as an empty
				// collection, so listeners must null-check: zero items leave converted as null.
				if (result != null && !result.isEmpty()) {
					converted = new ArrayList<>(result.size());
					RemoteUserData toAdd;
					for (RemoteUserDataInfo userData : result) {
						toAdd = new RemoteUserData(type, userData);
						converted.add(toAdd);
					}
				}
				listener.onUserDataRetrieved(type, offset, limit, error, converted);
			}
		});
	}

	/**
	 * Wraps one key, metadata and timestamp in a one-element collection so single and batch writes
	 * share the same database-then-server path.
	 */
	protected void putRemoteUserData(@NonNull RemoteUserDataInfo.Types type, @NonNull String key, long timestamp, String metadata) {
		Collection<RemoteUserDataInfo> infos = new ArrayList<>();
		infos.add(new RemoteUserDataInfo(key, metadata, timestamp));
		putRemoteUserDatas(type, infos);
	}

	protected void putRemoteUserDatas(@NonNull RemoteUserDataInfo.Types type, @NonNull Collection<RemoteUserDataInfo> collection) {
		Collection<RemoteUserData> newDbObjects = new ArrayList<>();
		for (RemoteUserDataInfo userDataInfo : collection) {
			newDbObjects.add(new RemoteUserData(type, userDataInfo));
		}
		// The local write comes before the connectivity check, so the database reflects the change
		// at once even when offline.
		_dataController .getRemoteUserDataDao().createOrUpdate(newDbObjects);

			// Sends or queues the original info collection, not the converted database rows.
			// Offline entries wait as JSON under the type's pending key until the next
			// synchronizeRemoteUserData call.
			if (isConnected()) {
				_connectionHelper.putRemoteUserData(type, collection);
			} else {
				enqueueRemoteUserDataCollection(type, collection);
			}
	}

	//region accessing remote user data in database

	public void getAllRemoteUserDataFromDatabase(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @NonNull KioskKitRemoteUserDataRetrievedListener listener) {
		// Rows come back newest timestamp first. Limit and offset apply only when positive, so
		// passing -1 or 0 for both returns every row of the type.
		try {
			QueryBuilder<RemoteUserData, String> builder = _dataController.getRemoteUserDataDao().queryBuilder();

			if(limit > 0) {
				builder.limit((long) limit);
			}
			if(offset > 0) {
				builder.offset((long) offset);
			}

			builder.where().eq("type", type);
			builder.orderBy("timestamp", false);
			listener.onUserDataRetrieved(type, offset, limit, ConnectionError.NO_ERROR, builder.query());
		} catch (Exception e) {
			e.printStackTrace();
			// On a query failure the listener is still called exactly once, with a null result.
			listener.onUserDataRetrieved(type, offset, limit, ConnectionError.NO_ERROR, null);
		}
	}

	/**
	 * Offset and limit are reported as -1 because no paging applies to a lookup by key.
	 */
	public void getRemoteUserDataFromDatabaseByKey(@NonNull RemoteUserDataInfo.Types type, String key, @NonNull KioskKitRemoteUserDataRetrievedListener listener) {
		try {
			QueryBuilder<RemoteUserData, String> builder = _dataController.getRemoteUserDataDao().queryBuilder();

			// The where clause restricts rows to a single type, so grouping by type leaves at most
			// one row in the result.
			builder.groupBy("type");

			// Query database
			builder.where().eq("type", type).and().eq("key", key);
			listener.onUserDataRetrieved(type, -1, -1, ConnectionError.NO_ERROR, builder.query());
		} catch (Exception e) {
			e.printStackTrace();
			listener.onUserDataRetrieved(type, -1, -1, ConnectionError.NO_ERROR, null);
		}
	}

	//endregion

	//region RemoteUserDataSynchronisation

	private String getSharedPrefKeyForPendingRemoteUserData(@NonNull RemoteUserDataInfo.Types type) {
		// The preference value under this key is a set of JSON strings, one per queued
		// RemoteUserDataInfo.
		return "PendingRemoteUserDataKey_" + type.getCCKey();
	}

	private String getSharedPrefKeyForLastRemoteUserDataSync(@NonNull RemoteUserDataInfo.Types type) {
		// Holds the getRelativeUTC value of the last successful sync for the type. When the key is
		// absent the read defaults to 0, so the first sync asks for everything since timestamp 0.
		return "LastRemoteUserDataSyncKey_" + type.getCCKey();
	}

	/**
	 * Fetch the RemoteUserData of the given type changed on the server since the last synchronisation
	 * and store it in the database.
	 *
	 * @param type of user data to sync
	 */
	protected void synchronizeRemoteUserData(@NonNull RemoteUserDataInfo.Types type) {
		final String sharedRefKey = getSharedPrefKeyForLastRemoteUserDataSync(type);
		final SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
		Long lastDate = prefs.getLong(sharedRefKey, 0);

		requestRemoteUserDataSince(type, lastDate, new KioskKitRemoteUserDataRetrievedListener() {
			@Override
			public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @Nullable ConnectionError error, @Nullable Collection<RemoteUserData> result) {
				// The stored timestamp advances only on success with a non-null result. An empty
				// server answer arrives as null (see requestRemoteUserDataSince), so the same
				// window is requested again next time.
				if (result != null && error != null && ConnectionError.isSuccess(error)) {
					_dataController.getRemoteUserDataDao().createOrUpdate(result);
					// The time is read when the results arrive, not when the request was sent.
					prefs.edit().putLong(sharedRefKey, getRelativeUTC()).apply();
				}

				// Listeners are notified whether or not the sync succeeded, and the error may be
				// null.
				dispatchRemoteUserDataSynchronized(type, error);
			}
		});
	}

    /**
     * Synchronise the READING_HISTORY and FAVORITE_TITLE RemoteUserData with the server,
     * then retry the pending user data of every type.
     */
    public void synchronizeRemoteUserData() {
        // Reading history is fetched incrementally since the stored timestamp, while favorite
        // titles are fetched in full and replace the local rows.
        synchronizeRemoteUserData(RemoteUserDataInfo.Types.READING_HISTORY);
		requestAllRemoteUserData(RemoteUserDataInfo.Types.FAVORITE_TITLE, -1, -1, new KioskKitRemoteUserDataRetrievedListener() {
			@Override
			public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @Nullable ConnectionError error, @Nullable Collection<RemoteUserData> result) {
				if (result != null && error != null && ConnectionError.isSuccess(error)) {
					// Clear database before commiting new datas
					_dataController.getRemoteUserDataDao().delete("type", RemoteUserDataInfo.Types.FAVORITE_TITLE);
					_dataController.getRemoteUserDataDao().createOrUpdate(result);
				}

				dispatchRemoteUserDataSynchronized(RemoteUserDataInfo.Types.FAVORITE_TITLE, error);
			}
		});

		// Pending queues are replayed for every type, not only for the two types fetched above.
		for (RemoteUserDataInfo.Types type: RemoteUserDataInfo.Types.values()) {
			retryEnqueuedRemoteUserData(type);
		}
    }

	/**
	 * Add a {@link KioskKitRemoteUserDataSynchronisationListener} that will be called
	 * at the end of a synchronization of the {@link com.ralvavan.dp.kioskkit.model.RemoteUserData}.
	 *
	 * @param listener to add
	 */
	public void addRemoteUserDataSynchronisationListener(KioskKitRemoteUserDataSynchronisationListener listener) {
		// Adds and removes lock the same list monitor that dispatch holds, so they cannot
		// interleave with a dispatch running on another thread.
		synchronized (_remoteUserDataSyncListeners) {
			_remoteUserDataSyncListeners.add(listener);
		}
	}

	/**
	 * Remove a {@link KioskKitRemoteUserDataSynchronisationListener} from the listeners.
	 *
	 * @param listener to remove
	 */
	public void removeRemoteUserDataSynchronisationListener(KioskKitRemoteUserDataSynchronisationListener listener) {
		synchronized (_remoteUserDataSyncListeners) {
			_remoteUserDataSyncListeners.remove(listener);
		}
	}

	/**
	 * Duplicates are allowed: a listener added twice is called twice, and one remove call drops
	 * only its first occurrence.
	 */
	private List<KioskKitRemoteUserDataSynchronisationListener> _remoteUserDataSyncListeners = new ArrayList<>();

	/**
	 * The lock is held while listeners run. A listener that adds or removes listeners from inside
	 * its callback on the same thread changes the list during iteration, so callbacks must not do
	 * that.
	 */
	private void dispatchRemoteUserDataSynchronized(RemoteUserDataInfo.Types type, @Nullable ConnectionError error) {
		synchronized (_remoteUserDataSyncListeners) {
			for (KioskKitRemoteUserDataSynchronisationListener listener : _remoteUserDataSyncListeners) {
				listener.onRemoteUserDataSynchronized(type, error);
			}
		}
	}

    /**
     * Wipes every type's rows and last-sync timestamps, so the following sync fetches from
     * timestamp 0. Pending queues are left alone, so queued offline writes still replay.
     */
    public void clearAndSynchronizeRemoteUserData() {
		SharedPreferences.Editor prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE).edit();

		for (RemoteUserDataInfo.Types type: RemoteUserDataInfo.Types.values()) {
			_dataController.getRemoteUserDataDao().delete("type", type);
			// Calling apply on each pass commits all removals accumulated on this editor so far.
			prefs.remove(getSharedPrefKeyForLastRemoteUserDataSync(type)).apply();
		}

        synchronizeRemoteUserData();
    }
	//endregion

	//region  Tools

	private void enqueueRemoteUserDataCollection(@NonNull RemoteUserDataInfo.Types type, @NonNull Collection<RemoteUserDataInfo> infos) {
		String sharedRefKey = getSharedPrefKeyForPendingRemoteUserData(type);
		SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
		// Copy: the set returned by SharedPreferences must not be modified
		Set<String> pendings = new TreeSet<String>(prefs.getStringSet(sharedRefKey, new TreeSet<String>()));

		StringBuilder builder = new StringBuilder();
		for (RemoteUserDataInfo toAdd : infos) {
			try {
				// The builder is reset for each item so every string holds one JSON object. An
				// item that fails to serialise is skipped, and the rest are still queued.
				builder.setLength(0);
				RemoteUserDataInfo.toJSON(builder, toAdd);
				pendings.add(builder.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		prefs.edit().putStringSet(sharedRefKey, pendings).apply();
	}

	private void retryEnqueuedRemoteUserData(@NonNull RemoteUserDataInfo.Types type) {
		String sharedRefKey = getSharedPrefKeyForPendingRemoteUserData(type);
		SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
		// The set is only read here, never modified.
		Set<String> pending = prefs.getStringSet(sharedRefKey, new TreeSet<String>());
		if (!pending.isEmpty()) {
			try {
				Collection<RemoteUserDataInfo> infos = new ArrayList<>(pending.size());
				for (String userDataJSON : pending) {
					// A single unparsable entry throws, which skips both the send and the removal
					// below.
					infos.add(RemoteUserDataInfo.fromJSON(userDataJSON));
				}

				putRemoteUserDatas(type, infos);
				// The queue is cleared only after every entry parsed and was handed to
				// putRemoteUserDatas. Any exception leaves the whole queue in place for the next
				// retry.
				prefs.edit().remove(sharedRefKey).apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	public void deleteRemoteUserDataByKeys(@NonNull RemoteUserDataInfo.Types type, @NonNull Collection<String> keys) {
		try {
			// The local deleter matches on the key column alone. Keys are batched and committed
			// together.
			SuperDao<RemoteUserData, String>.Deleter deleter = _dataController.getRemoteUserDataDao().buildDeleter("key", true);
			for (String key : keys) {
				deleter.delete(key);
			}
			deleter.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The server request runs even when the local delete threw, and it is never queued for
		// later.
		_connectionHelper.deleteRemoteUserDataByKeys(type, keys);
	}

	public void deleteRemoteUserDataByKey(@NonNull RemoteUserDataInfo.Types type, @NonNull final String key) {
		// Builds a one-element list through an anonymous ArrayList subclass with an instance
		// initializer.
		Collection<String> keys = new ArrayList<String>(1){{add(key);}};
		deleteRemoteUserDataByKeys(type, keys);
	}

	public long getServerTimeOffset() {
		return _connectionHelper.getServerTimeOffset();
	}

	public long getRelativeUTC() {
		return _connectionHelper.getRelativeUTC();
	}

	//region Reading History
	public void logRemoteReadingHistoryForSource(@NonNull final ReadingHistoryData data) {
		// readEnd is captured before the lookup, so the merged entry records when logging was
		// requested rather than when the callback ran.
		final long readEnd = getRelativeUTC();
		requestRemoteUserDataByKey(RemoteUserDataInfo.Types.READING_HISTORY, data.getIssueID(), new KioskKitRemoteUserDataRetrievedListener() {
			@Override
			public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @Nullable ConnectionError error, @Nullable Collection<RemoteUserData> result) {
				String previousMetadata = null;
				if (result != null && result.size() > 0) {
					// Only the first matching row's metadata is merged. It stays null when the
					// issue has no earlier entry.
					previousMetadata = result.iterator().next().getMetadata();
				}

				String mergedMetadata = RemoteUserData.mergeReadingHistoryMetaData(previousMetadata, data, readEnd);
				Collection<RemoteUserDataInfo> items = new ArrayList<>();

				// The row timestamp is read again here, so it can be later than readEnd.
				items.add(new RemoteUserDataInfo(data.getIssueID(), mergedMetadata, getRelativeUTC()));

				// When the lookup failed with NoConnectionError, the merged entry goes straight to
				// the offline queue and skips the local database until the queue is replayed.
				// Otherwise putRemoteUserDatas writes locally, then sends or queues.
				if (error != null && error.getType().equals(ConnectionError.ConnectionErrorType.NoConnectionError))
				{
					enqueueRemoteUserDataCollection(RemoteUserDataInfo.Types.READING_HISTORY, items);
				} else {
					putRemoteUserDatas(RemoteUserDataInfo.Types.READING_HISTORY, items);
				}
			}
		});
	}

	@Nullable
	public ReadingHistoryData.LocationInfos getLastSourceLocationFromDatabase(String issueID, String sourceID) {
		try {
			SuperDao<RemoteUserData, String> dao = _dataController.getRemoteUserDataDao();
			// Matches the DAO's id column against issueID, limited to READING_HISTORY rows, and
			// uses only the first match.
			RemoteUserData data = dao.queryBuilder().where().idEq(issueID).and().eq("type", RemoteUserDataInfo.Types.READING_HISTORY).queryForFirst();
			if (data != null) {
				// Returns null when no row matches or when the query throws.
				return RemoteUserData.getLastSourceLocationFromMetadata(data.getMetadata(), sourceID);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Nullable
	public String getLastCrossLocationFromDatabase(String issueID) {
		try {
			SuperDao<RemoteUserData, String> dao = _dataController.getRemoteUserDataDao();
			// Same lookup as for the source location, but extracts the cross location from the
			// stored metadata.
			RemoteUserData data = dao.queryBuilder().where().idEq(issueID).and().eq("type", RemoteUserDataInfo.Types.READING_HISTORY).queryForFirst();
			if (data != null) {
				return RemoteUserData.getLastCrossLocationFromMetadata(data.getMetadata());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	//endregion

	//region favorite title

	public boolean checkFavoriteTitleFromDatabase(final String titleID) {
		try {
			QueryBuilder<RemoteUserData, String> queryBuilder = _dataController.getRemoteUserDataDao().queryBuilder();

			// The where clause restricts rows to one type, so grouping by type leaves at most one
			// candidate row.
			queryBuilder.groupBy("type");

			// Query database
			queryBuilder.where().eq("type", RemoteUserDataInfo.Types.FAVORITE_TITLE).and().eq("key", titleID);
			RemoteUserData remoteUserData = queryBuilder.queryForFirst();

			// A SQLException falls through to false, so a database error reads as "not a
			// favorite".
			return remoteUserData != null;
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		return false;
	}

	public void activateFavoriteTitleByID(@NonNull final String titleID) {
		// Favorites carry no metadata. Their timestamp is the current relative UTC, and they
		// follow the normal local-then-server-or-queue path.
		putRemoteUserData(RemoteUserDataInfo.Types.FAVORITE_TITLE, titleID, getRelativeUTC(), null);
	}

	public void deactivateFavoriteTitleByID(@NonNull final String titleID) {
		// Unfavoriting deletes locally and on the server at once, with no offline queue.
		deleteRemoteUserDataByKey(RemoteUserDataInfo.Types.FAVORITE_TITLE, titleID);
	}
	//endregion

	//region Main reading history
	public void getAllReadingHistoryFromDatabase(int offset, int limit, @NonNull final KioskKitReadingHistoryEntryListener listener) {
		// Adapts the generic rows into ReadingHistoryEntry objects, newest first, and passes a
		// null result through unchanged.
		getAllRemoteUserDataFromDatabase(RemoteUserDataInfo.Types.READING_HISTORY, offset, limit, new KioskKitRemoteUserDataRetrievedListener() {
			@Override
			public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @NonNull ConnectionError error, @Nullable Collection<RemoteUserData> result) {
				if (result == null) {
					listener.onUserDataRetrieved(offset, limit, null);
				} else {
					List<ReadingHistoryEntry> transformed = new ArrayList<>(result.size());
					for (RemoteUserData data : result) {
						transformed.add(new ReadingHistoryEntry(data));
					}

					listener.onUserDataRetrieved(offset, limit, transformed);
				}
			}
		});
	}
	//endregion

	private class InnAppSubscriptionValidator implements InAppManager.InAppBillingPurchaseListener {

		private String _purchaseRequestId;
		private String _title;
		private KioskKitPurchaseListener _purchaseListener;

		/**
		 * The subscription title is kept so it can be echoed back in onSubscriptionAdded.
		 */
		public InnAppSubscriptionValidator(String id, String subscriptionTitle, KioskKitPurchaseListener purchaseListener) {
			_title = subscriptionTitle;
			_purchaseListener = purchaseListener;
		}

		/**
		 * Hands the purchase to addProductToCurrentAccount together with this purchase listener,
		 * and always returns false.
		 */
		@Override
		public boolean onRequestShouldBeValidated(PurchaseData purchaseData) {
			boolean result = false;
			addProductToCurrentAccount(purchaseData, _purchaseListener);
			return result;
		}

		@Override
		public void onInAppPurchaseValidated(String productId, String purchaseRequestId) {
			// Reports success through a subscription-added listener built for the purchase
			// listener, with NO_ERROR and the stored title.
			createOnSubscriptionAddedListener(_purchaseListener).onSubscriptionAdded(_title, productId, ConnectionError.NO_ERROR, _purchaseRequestId);
		}

		@Override
		public void onInAppPurchaseError(int errorType, String errorMessage, boolean errorMessageAlreadyShown) {
			ConnectionError connectionError;
			// Maps billing error codes as follows: 2 to SubscriptionAlreadyBoughtError, 4 to
			// InAppProductSkuError, 3 to UserCancelNoError, and anything else to
			// ActionFailedError. For example, errorType 7 gives ActionFailedError.
			if (errorType == 2) {
				connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.SubscriptionAlreadyBoughtError);
			}
			else if (errorType == 4) {
				connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.InAppProductSkuError);
			}
			else if (errorType == 3) {
				connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
			}
			else {
				connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);
			}
			// The billing message is attached to the mapped error, and errorMessageAlreadyShown is
			// passed through unchanged.
			connectionError.setAditionalMessage(errorMessage);
			_purchaseListener.onPurchaseFailed(_purchaseRequestId, connectionError, errorMessageAlreadyShown);
		}
	}

	private class InnAppIssueValidator implements InAppManager.InAppBillingPurchaseListener {

		private String _purchaseRequestId;
		private String _issueId;
		private KioskKitPurchaseListener _purchaseListener;

		/**
		 * The issue ID is kept so success can be reported against it.
		 */
		public InnAppIssueValidator(String issueId, KioskKitPurchaseListener purchaseListener) {
			_issueId = issueId;
			_purchaseListener = purchaseListener;
		}

		@Override
		public boolean onRequestShouldBeValidated(PurchaseData purchaseData) {
			boolean result = false;
			addProductToCurrentAccount(purchaseData, _purchaseListener);
			return result;
		}

		@Override
		public void onInAppPurchaseValidated(String productId, String purchaseRequestId) {
			ConnectionError error = ConnectionError.NO_ERROR;
			// Reports success through an issue-added listener, with NO_ERROR and the stored issue
			// ID.
			createOnIssueAddedListener(_purchaseRequestId, _purchaseListener, true).onIssueAdded(_issueId, error, _purchaseRequestId);
		}

		@Override
		public void onInAppPurchaseError(int errorType, String errorMessage, boolean errorMessageAlreadyShown) {
			ConnectionError connectionError;
			// Same mapping as the subscription validator, except that 2 yields
			// IssueAlreadyBoughtError and 5 yields ConsumableAlreadyBoughtError. Any other code
			// falls back to ActionFailedError.
			if (errorType == 2) {
				connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.IssueAlreadyBoughtError);
			}
			else if (errorType == 4) {
				connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.InAppProductSkuError);
			}
			else if (errorType == 3) {
				connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
			}
            else if (errorType == 5) {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ConsumableAlreadyBoughtError);
            }
            else {
				connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);
			}
			connectionError.setAditionalMessage(errorMessage);
			_purchaseListener.onPurchaseFailed(_purchaseRequestId, connectionError, errorMessageAlreadyShown);
		}

	}

	/**
	 * Each constant carries a numeric code from 1 to 4 used to convert it to and from an int.
	 */
	protected enum ControllerIssueRequestType {
		ControllerIssueRequestAll(1),
		ControllerIssueRequestLast(2),
		ControllerIssueRequestMonth(3),
		ControllerIssueRequestYear(4);

		private int _issueRequest;

		private ControllerIssueRequestType(int issueRequest) {
			this._issueRequest = issueRequest;
		}

		/**
		 * Returns the constant's numeric code, for example 3 for ControllerIssueRequestMonth.
		 */
		public int getConnectionError() {
			return _issueRequest;
		}

		/**
		 * Inverse of the code getter. Unknown codes fall back to the first constant: both 0 and 9
		 * yield ControllerIssueRequestAll.
		 */
		public static ControllerIssueRequestType getControllerIssueRequestType(int issueRequest) {
			ControllerIssueRequestType controllerIssueRequestType;
			switch (issueRequest) {
				case 1:
					controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestAll;
					break;
				case 2:
					controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestLast;
					break;
				case 3:
					controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestMonth;
					break;
				case 4:
					controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestYear;
					break;
				default:
					controllerIssueRequestType = ControllerIssueRequestType.ControllerIssueRequestAll;
					break;
			}
			return controllerIssueRequestType;
		}
	}


}
