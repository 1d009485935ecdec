/*
 * Removes duplicate asynchronous loads that share a task ID and sends each result to every waiting
 * callback, over two channels: a local (DB) load and a web-service load. `schedule` answers from
 * the in-memory cache when it holds a result. Otherwise it queues the caller's callback for that
 * task and starts `runDB` or `runWS` only if no run for the same ID is already in flight. A `Job`
 * subclass does the work and reports completion through `cacheAndNotify`. That call, or `stop`, is
 * the only thing that clears a task's in-flight marker and its queued callbacks. The `_dbRunning`
 * and `_wsRunning` lists double as the locks for their matching callback maps.
 */
package com.ralvavan.dp.kioskkit.service;

import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.utils.cache.CacheRequestTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Scheduler<CallbackType, CacheType> {



    /**
     * Latest result per task ID, written only by `cacheAndNotify` when results are non-null and
     * the error type is NoError.
     */
    private Map<String, CacheType> _cache = new HashMap<>();
    /**
     * Records task IDs whose web-service run completed; `schedule` asks `isUpToDate` to decide
     * whether a cached hit may skip a new web-service call.
     */
    private final CacheRequestTimer<String> _requestTimers = new CacheRequestTimer<>();

    /**
     * Task IDs with a DB run in flight; also the monitor guarding `_dbCallbacks`.
     */
    private final List<String> _dbRunning = new ArrayList<>();
    /**
     * Task IDs with a web-service run in flight; also the monitor guarding `_wsCallbacks`.
     */
    private final List<String> _wsRunning = new ArrayList<>();

    /**
     * Callbacks waiting per task and channel; `CopyOnWriteArrayList` lets the notify loops iterate
     * while `addCallback` appends.
     */
    private Map<String, CopyOnWriteArrayList<CallbackType>> _dbCallbacks = new HashMap<>();
    private Map<String, CopyOnWriteArrayList<CallbackType>> _wsCallbacks = new HashMap<>();

    /**
     * Bit values tested in flags; both may be set, e.g. flags 3 asks for the cache and a
     * web-service refresh.
     */
    private interface MAIN_STATE {
        // we need the db
        int CACHE = 1;
        // we need fresh infos
        int WS = 2;
    }

    /**
     * Inner (non-static) class, so each job reaches the owning Scheduler's maps; it carries the
     * task ID and the caller's original flags for the 0x100 check.
     */
    public abstract class Job {

        String _taskID;
        int _originalFlags;

        public Job(String taskID, int originalFlags) {
            this._taskID = taskID;
            this._originalFlags = originalFlags;
        }

        public abstract void runDB(int flagsToNotify);
        public abstract void runWS(int flagsToNotify);
        public abstract void notifyCB(CallbackType callback, CacheType results, int flagsToNotify, @NonNull ConnectionError error);

        /**
         * `flags` names the channel(s) that finished, so one call can close the DB run, the
         * web-service run, or both.
         */
        public final void cacheAndNotify(CacheType results, int flags, @NonNull ConnectionError error) {

            final boolean resultNotNull = results != null;

            // we update the cache if we successfully got new datas,
            // that means results never null
            if (resultNotNull
                    && error.getType().equals(ConnectionError.ConnectionErrorType.NoError)) {

                _cache.put(_taskID, results);
            }

            // if some db calls have been queued we notify them
            if ((flags & MAIN_STATE.CACHE) > 0) {

                // notify if we have results or if empty results are not filtered out (0x100)
                if (resultNotNull || ((_originalFlags & 0x100) == 0)) {
                    synchronized (_dbRunning) {

                        List<CallbackType> callbacks = _dbCallbacks.get(_taskID);

                        if (callbacks != null) {

                            for (CallbackType callback : callbacks) {

                                notifyCB(callback, results, flags, error);
                            }
                        }
                    }
                }

                // we ensure we don't make twice the same query
                _dbRunning.remove(_taskID);
                // Runs even when notification was skipped by 0x100, so a null DB result still ends
                // the run and a later `schedule` can start a new one.
                _dbCallbacks.remove(_taskID);
            }

            // if some ws calls have been queued we notify them
            if ((flags & MAIN_STATE.WS) > 0) {

                synchronized (_wsRunning) {

                    List<CallbackType> callbacks = _wsCallbacks.get(_taskID);

                    if (callbacks != null) {

                        for (CallbackType callback : callbacks) {
                            notifyCB(callback, results, flags, error);
                        }

                    }

                    // we ensure we don't make twice the same query
                    _wsRunning.remove(_taskID);
                    _wsCallbacks.remove(_taskID);

                    // A null result with NoError still stamps the timer, as does a non-null result
                    // carrying an error.
                    if (resultNotNull
                            || error.getType().equals(ConnectionError.ConnectionErrorType.NoError)) {

                        _requestTimers.add(_taskID);
                    }
                }
            }
        }
    }

    /**
     * Callers pick channels through flags; the same callback object is notified once per channel
     * it waits on.
     */
    public void schedule(@NonNull String taskID,
                         int flags,
                         @NonNull Job request,
                         CallbackType callback) {

        boolean makeWebServiceCall = (flags & MAIN_STATE.WS) > 0;
        boolean requestCache = (flags & MAIN_STATE.CACHE) > 0;
        // With 0x2000 set and nothing cached, no DB run is started, though a web-service call
        // still can be.
        boolean ignoreCache = (flags & 0x2000) > 0;

        if (requestCache) {

            // 65536 marks the data as possibly expired while a ws call follows
            int dbFlags = MAIN_STATE.CACHE
                    | (makeWebServiceCall ? 65536 : 0);

            CacheType result = _cache.get(taskID);

            if (result != null) {

                // Fresh hit: the web-service call is dropped unless 0x1000 is set or a run is
                // already in flight. E.g. flags 3 gives notify flags 1; with a run in flight it
                // gives 65537, and the callback is also queued below for the web result.
                if (_requestTimers.isUpToDate(taskID)) {

                    makeWebServiceCall &= ((flags & 0x1000) > 0)
                            || _wsRunning.contains(taskID);

                    int newDbFlags = MAIN_STATE.CACHE
                            | (makeWebServiceCall ? 65536 : 0);

                    request.notifyCB(callback, result, newDbFlags, ConnectionError.NO_ERROR);
                } else {

                    // the cache has expired
                    _requestTimers.remove(taskID);

                    // we notify unless expired data is refused (0x800)
                    if ((flags & 0x800) == 0) {

                        // A stale hit keeps `makeWebServiceCall` as requested, so the refresh
                        // below still runs.
                        request.notifyCB(callback, result, dbFlags, ConnectionError.NO_ERROR);
                    }
                }
            }

            else if (!ignoreCache) {

                // Cache miss: every caller is queued, but only the first starts `runDB`; later
                // ones wait for its `cacheAndNotify`.
                synchronized (_dbRunning) {

                    boolean addTask = !_dbRunning.contains(taskID);

                    addCallback(_dbCallbacks, taskID, callback);

                    if (addTask) {

                        _dbRunning.add(taskID);

                        request.runDB(dbFlags);
                    }
                }
            }
        }

        if (makeWebServiceCall) {
            synchronized (_wsRunning) {
                // Same deduplication as the DB path: only the first caller for a task starts
                // `runWS`.
                boolean addTask = !_wsRunning.contains(taskID);
                addCallback(_wsCallbacks, taskID, callback);
                if (addTask) {
                    _wsRunning.add(taskID);

                    // The job gets only the WS bit, so its `cacheAndNotify` closes just the
                    // web-service channel.
                    request.runWS(MAIN_STATE.WS);
                }
            }
        }
    }

    /**
     * True once a web-service completion has been recorded and the timer still reports it as up to
     * date.
     */
    public boolean hasBeenRequested(String taskId) {
        return _requestTimers.isUpToDate(taskId);
    }

    /**
     * Drops queued callbacks and in-flight markers; a job finishing later notifies nobody but can
     * still fill `_cache`.
     */
    public void stop(String taskId) {
        synchronized (_dbRunning) {

            _dbCallbacks.remove(taskId);
            _dbRunning.remove(taskId);
        }

        synchronized (_wsRunning) {

            _wsCallbacks.remove(taskId);
            _wsRunning.remove(taskId);
        }
    }

    /**
     * Callers hold the matching lock. The list is created lazily, and a callback equal to one
     * already queued is not added again, so it is notified once.
     */
    private void addCallback(Map<String, CopyOnWriteArrayList<CallbackType>> store,
                             String taskID,
                             CallbackType callback) {

        CopyOnWriteArrayList<CallbackType> callbacks = store.get(taskID);

        if (callbacks == null) {

            callbacks = new CopyOnWriteArrayList<>();
            store.put(taskID, callbacks);
        }

        if (!callbacks.contains(callback))
            callbacks.add(callback);
    }


    /**
     * Keeps request timers, so `hasBeenRequested` may stay true with no cached data.
     */
    public void clearQueriesCache() {
        _cache.clear();
    }

    /**
     * Clears timers and cached results together.
     */
    public void clearRequestsCache() {
        _requestTimers.clear();
        _cache.clear();
    }

    public void clearCache() {
        clearQueriesCache();
        clearRequestsCache();
    }
}
