/*
 * Makes concurrent connection requests share one session call: the first caller starts it, later
 * callers only queue their callbacks, and all of them are answered together with the same result.
 * The token itself lives in the connection manager's user data, which hasSessionOpen, getToken and
 * invalidateSession read and write.
 */
package com.ralvavan.dp.connection;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the session ("hello") with the saved user, or with the device alone, and keeps its token.
 * Callers asking for a connection while one is running are answered when it ends.
 */
public class SessionManager
{
    private final ConnectionManager _connectionManager;
    private final SessionRequestManager _sessionRequestManager;
    private final List<Callback<Void>> _pendingCallbacks = new ArrayList<>();

    public SessionManager(@NonNull ConnectionManager connectionManager)
    {
        _connectionManager = connectionManager;
        _sessionRequestManager = new SessionRequestManager(connectionManager);
    }

    public SessionRequestManager getSessionRequestManager()
    {
        return _sessionRequestManager;
    }

    public void connect(@NonNull Callback<Void> callback)
    {
        synchronized (_pendingCallbacks)
        {
            _pendingCallbacks.add(callback);
            // Every caller after the first returns here; a size of 1 means no connection was
            // running, so this caller must start one.
            if (_pendingCallbacks.size() > 1)
            {
                return;
            }
        }

        Callback<Void> done = new Callback<Void>()
        {
            @Override
            public void callback(Void result, int outputFlags, ConnectionError error)
            {
                List<Callback<Void>> callbacks;
                synchronized (_pendingCallbacks)
                {
                    // Copying and clearing under the lock, then answering outside it, lets a
                    // callback call connect again and start a new connection instead of joining
                    // the one that just ended.
                    callbacks = new ArrayList<>(_pendingCallbacks);
                    _pendingCallbacks.clear();
                }
                for (Callback<Void> pending : callbacks)
                {
                    pending.callback(result, outputFlags, error);
                }
            }
        };

        // A linked user is reconnected through connectSavedUser; otherwise the session is opened
        // for the device alone.
        if (_connectionManager.getUserData().isLinked())
        {
            _sessionRequestManager.connectSavedUser(done);
        }
        else
        {
            _sessionRequestManager.connectWithDeviceId(done);
        }
    }

    public boolean hasSessionOpen()
    {
        // A null token and an empty one both count as no session.
        return !TextUtils.isEmpty(getToken());
    }

    public String getToken()
    {
        return _connectionManager.getUserData().getSessionToken();
    }

    public void invalidateSession()
    {
        // Clears only the stored token; no request is sent to close the session.
        _connectionManager.getUserData().setSessionToken(null);
    }
}
