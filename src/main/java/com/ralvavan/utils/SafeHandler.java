package com.ralvavan.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

/**
 * Gives handlers on the main thread or the calling thread.
 */
public class SafeHandler {

    private static final String LOG_TAG = SafeHandler.class.getSimpleName();
    private static SafeHandler sInstance;

    public static synchronized SafeHandler getInstance() {
        if (sInstance == null) {
            sInstance = new SafeHandler();
        }
        return sInstance;
    }

    /**
     * @return a handler on the calling thread's looper, or on the main looper when the thread has none
     */
    public Handler createHandler() {
        Looper looper = Looper.myLooper();
        return new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * @return a handler on the main (UI) thread
     */
    public Handler createUIHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Run the runnable on the main thread and wait until it has run.
     */
    public void postAndWaitInUI(final Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        createUIHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Log.w(LOG_TAG, "Interrupted while waiting for the UI thread", e);
            Thread.currentThread().interrupt();
        }
    }
}
