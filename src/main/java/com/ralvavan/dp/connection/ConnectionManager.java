/*
 * Holds one process-wide instance that owns the client's shared networking state: the user, device
 * and application data holders, the session manager, the error factory and a lazily built Volley
 * request queue. init must run before getCertificate or getDPConnect return anything but null,
 * since only init loads the certificate and builds DPConnect from its server and application keys.
 * Requests enter through add, which creates and starts the queue on first use. Session code in the
 * same package writes the server timestamp and offset through package-private setters, and
 * getRelativeUTC reads the offset back.
 */
package com.ralvavan.dp.connection;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.CustomRequestQueue;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.model.certificate.Certificate;
import com.ralvavan.dp.connection.model.certificate.CertificateInfo;
import com.ralvavan.dp.connection.utils.CertificateUtils;
import com.ralvavan.dp.connection.utils.DPConnect;
import com.ralvavan.dp.connection.volley.CustomDiskBasedCache;
import com.ralvavan.dp.connection.volley.OkHttpStack;
import com.ralvavan.framework.utils.datetime.DateTimeUtils;

public class ConnectionManager
{
    // Volley logs
    public static final String VOLLEY_TAG = "AQFDVolley";
    public static final boolean DEBUG = false; // Change this to enable Volley logs

    public static final boolean DEBUG_LOG_URLS = false; // Change this to log all request set to server

    private boolean _initialized;

    // Server timestamp
    private long _serverTimestamp;
    private long _serverTimeOffset;

    /**
     * This field is static and set by the constructor, so it holds the context passed on the first
     * getInstance call, and later calls keep using it.
     */
    private static Context _context;
    private static ConnectionManager _instance;

    // Volley
    private RequestQueue _requestQueue;

    // Data
    private final UserData _userData;
    private final DeviceInfo _deviceInfo;
    private final ApplicationData _appData;
    private final SessionManager _sessionManager;
    private final ConnectionErrorFactory _errorFactory;

    private DPConnect _dpConnect;

    private Certificate _certificate;

    /**
     * VolleyLog's tag and DEBUG flag are static, so setting them here affects all Volley logging
     * in the process. The session manager is given this instance while it is being built.
     */
    private ConnectionManager(Context context)
    {
        _initialized = false;

        // Server infos
        _serverTimestamp = 0l;
        _serverTimeOffset = 0l;

        _context = context;

        _userData = new UserData(context);
        _appData = new ApplicationData(context);
        _deviceInfo = new DeviceInfo(context);
        _sessionManager = new SessionManager(this);
        _errorFactory = ConnectionErrorFactory.getInstance(_context);

        // initializing log
        VolleyLog.setTag(VOLLEY_TAG);
        VolleyLog.DEBUG = DEBUG;
    }

    /**
     * The method is synchronized so that concurrent first calls create only one instance. The
     * context argument matters only on that first call and is ignored afterwards.
     */
    public synchronized static ConnectionManager getInstance(Context context)
    {
        if (_instance == null)
        {
            _instance = new ConnectionManager(context);
        }

        return _instance;
    }

    public void init()
    {
        init(null);
    }

    /**
     * Loads the certificate info for the given path (init() passes null), then builds DPConnect
     * from the resulting Certificate. The initialized flag is set only after both steps return, so
     * an exception leaves it false.
     */
    public void init(String certificatePath)
    {

        CertificateInfo certificateInfo = CertificateUtils.initWithPath(_context, certificatePath);

        _certificate = new Certificate(certificateInfo);

        _dpConnect = new DPConnect(_certificate.getServerKey(), _certificate.getApplicationKey());

        _initialized = true;
    }

    public boolean isInitialized()
    {
        return _initialized;
    }

    public Certificate getCertificate()
    {
        return _certificate;
    }

    public DeviceInfo getDeviceInfo()
    {
        return _deviceInfo;
    }

    public UserData getUserData()
    {
        return _userData;
    }

    public SessionManager getSessionManager()
    {
        return _sessionManager;
    }

    public ConnectionErrorFactory getErrorFactory()
    {
        return _errorFactory;
    }

    public void add(Request<?> request)
    {
        getRequestQueue().add(request);
    }

    public Cache getCache()
    {
        return getRequestQueue().getCache();
    }

    private RequestQueue getRequestQueue()
    {
        // The queue is built on first use by add or getCache rather than in the constructor. Until
        // then, the cache directory is not touched and no dispatching starts.
        if (_requestQueue == null)
        {
            // Instantiate the cache
            Cache cache = new CustomDiskBasedCache(_context.getCacheDir(), 1024 * 1024); // 1MB cap

            // Set up the network to use OkHttp Stack
            Network network = new BasicNetwork(new OkHttpStack());

            // Instantiate the Request Queue
            CustomRequestQueue customRequestQueue = new CustomRequestQueue(_sessionManager, cache, network);

            // Start processing
            customRequestQueue.start();

            _requestQueue = customRequestQueue;
        }

        return _requestQueue;
    }

    /**
     * This timestamp is retrieved at each connection.
     */
    void setServerTimestamp(long serverTimestamp)
    {
        _serverTimestamp = serverTimestamp;
    }

    /**
     * Returns the server timestamp. <br>
     * It's retrieved at each connection.
     */
    public long getServerTimestamp()
    {
        return _serverTimestamp;
    }

    /**
     * The offset between the server timestamp and the local one. <br>
     * This offset is computed at each connection.
     */
    void setServerTimeOffset(long serverTimeOffset)
    {
        _serverTimeOffset = serverTimeOffset;
    }

    /**
     * Returns the offset.
     */
    public long getServerTimeOffset()
    {
        return _serverTimeOffset;
    }

    public long getRelativeUTC()
    {
        // The offset comes from the last connect response that carried a time. Until such a
        // response arrives, the initial 0 is passed.
        return DateTimeUtils.getUTCTimeWithOffset(getServerTimeOffset());
    }

    public ApplicationData getApplicationData()
    {
        return _appData;
    }

    public DPConnect getDPConnect()
    {
        return _dpConnect;
    }
}
