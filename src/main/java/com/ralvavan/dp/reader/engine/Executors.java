package com.ralvavan.dp.reader.engine;

import com.ralvavan.utils.os.IExecutor;
import com.ralvavan.utils.os.SingleThreadExecutor;

/**
 * Executors of the reader's background work.
 */
public class Executors {

    private static IExecutor _longTaskExecutor;

    /**
     * @return the executor of long tasks (opening and closing documents)
     */
    public static synchronized IExecutor getLongTaskExecutor() {
        if (_longTaskExecutor == null) {
            _longTaskExecutor = new SingleThreadExecutor();
        }
        return _longTaskExecutor;
    }
}
