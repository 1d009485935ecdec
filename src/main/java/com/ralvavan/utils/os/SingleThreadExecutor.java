package com.ralvavan.utils.os;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs its tasks one after the other on one background thread.
 */
public class SingleThreadExecutor implements IExecutor {

    private final ExecutorService _executor = Executors.newSingleThreadExecutor();

    @Override
    public void execute(Runnable command) {
        _executor.execute(command);
    }
}
