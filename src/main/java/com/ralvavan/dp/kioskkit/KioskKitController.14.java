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
	 * Duplicates are allowed: a listener added twice is called twice, and one remove call drops
	 * only its first occurrence.
	 */
	private List<KioskKitRemoteUserDataSynchronisationListener> _remoteUserDataSyncListeners = new ArrayList<>();


}
