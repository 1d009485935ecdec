package com.ralvavan.utils;

import android.os.AsyncTask;

/**
 * An AsyncTask that can also run in parallel with the others.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Run the task on the thread pool (in parallel with other tasks) without parameters.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> submit(Params... params) {
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
