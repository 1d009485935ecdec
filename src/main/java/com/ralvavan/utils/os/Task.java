package com.ralvavan.utils.os;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Background work on a piece of data: doInBackground runs on an executor, then postExecute on the main thread,
 * unless the task was cancelled.
 */
public abstract class Task<Data, Result> implements Runnable {

    private static final ExecutorService sDefaultExecutor = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()));
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    protected Data _data;
    private final AtomicBoolean _cancelled = new AtomicBoolean(false);

    public Task(Data data) {
        _data = data;
    }

    public abstract Result doInBackground();

    /** Called on the main thread with the result, when not cancelled. */
    public abstract void postExecute(Result result);

    /** Run on the shared thread pool. */
    public void execute() {
        sDefaultExecutor.execute(this);
    }

    public void executeOnExecutor(IExecutor executor) {
        executor.execute(this);
    }

    /** Stop the task: it does not start if it has not, and postExecute is not called. */
    public void cancel() {
        _cancelled.set(true);
    }

    public boolean isCancelled() {
        return _cancelled.get();
    }

    @Override
    public final void run() {
        if (isCancelled()) {
            return;
        }
        final Result result = doInBackground();
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isCancelled()) {
                    postExecute(result);
                }
            }
        });
    }
}
