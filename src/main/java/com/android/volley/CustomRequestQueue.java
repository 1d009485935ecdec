/*
 * Routes every request through add. A CCRequest that needs a session while none is open is parked
 * in _waitingForSession instead of being queued. The first parked request starts a single connect
 * call, and its callback releases all parked requests. On success each released request has its
 * data built and is queued; otherwise each gets the connection error wrapped in a
 * VolleyConnectionError. A CCRequest that is not parked has its data built once before the base
 * queue takes it. Other requests go straight to the base queue.
 */
package com.android.volley;

import com.ralvavan.dp.connection.SessionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.VolleyConnectionError;
import com.ralvavan.dp.connection.request.CCRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Request queue of the connection layer: it builds each request's data when the request is added, and holds the
 * requests that need a session until the session manager has opened one.
 */
public class CustomRequestQueue extends RequestQueue
{
    private final SessionManager _sessionManager;
    /**
     * Guarded by synchronizing on the list itself, because add and the connect callback may run on
     * different threads; a non-empty list means a connect call is pending.
     */
    private final List<CCRequest<?, ?>> _waitingForSession = new ArrayList<>();

    public CustomRequestQueue(SessionManager sessionManager, Cache cache, Network network)
    {
        super(cache, network);
        _sessionManager = sessionManager;
    }

    @Override
    public <T> Request<T> add(Request<T> request)
    {
        if (request instanceof CCRequest)
        {
            CCRequest<?, ?> ccRequest = (CCRequest<?, ?>) request;
            if (ccRequest.isSessionRequired() && !_sessionManager.hasSessionOpen())
            {
                boolean connect;
                synchronized (_waitingForSession)
                {
                    // Testing for empty and adding under one lock means only the request that
                    // finds the list empty starts a connect. For example, three requests arriving
                    // before the callback give one connect call, and all three are released
                    // together.
                    connect = _waitingForSession.isEmpty();
                    _waitingForSession.add(ccRequest);
                }
                if (connect)
                {
                    _sessionManager.connect(new Callback<Void>()
                    {
                        @Override
                        public void callback(Void result, int outputFlags, ConnectionError error)
                        {
                            releaseWaitingRequests(error);
                        }
                    });
                }
                // The request is returned without reaching the base queue; it is queued only
                // later, from releaseWaitingRequests.
                return request;
            }
            // Skips requests whose data is already built, so their data is not built twice.
            if (!ccRequest.hasDataBuilt())
            {
                ccRequest.buildData();
            }
        }
        return super.add(request);
    }

    private void releaseWaitingRequests(ConnectionError error)
    {
        List<CCRequest<?, ?>> requests;
        synchronized (_waitingForSession)
        {
            // The list is copied and cleared under the lock and walked outside it, so a request
            // added during the release finds an empty list and starts a new connect.
            requests = new ArrayList<>(_waitingForSession);
            _waitingForSession.clear();
        }
        for (CCRequest<?, ?> request : requests)
        {
            if (ConnectionError.isSuccess(error))
            {
                request.buildData();
                // Calling super.add skips this class's session check, so a released request is not
                // parked again.
                super.add(request);
            }
            else
            {
                request.deliverError(new VolleyConnectionError(error));
            }
        }
    }
}
