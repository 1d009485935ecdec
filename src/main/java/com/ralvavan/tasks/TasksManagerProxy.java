package com.ralvavan.tasks;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the app's background tasks on a small thread pool and finds them again by id while they are pending or running.
 */
public class TasksManagerProxy {

    private static final int POOL_SIZE = 3;
    private static TasksManagerProxy sInstance;

    private final ExecutorService _executor = Executors.newFixedThreadPool(POOL_SIZE);
    private final Map<Long, Task<?, ?, ?>> _tasks = new LinkedHashMap<>();

    /**
     * Answer of {@link #find(long, SearchTaskRequestListener)}.
     */
    public interface SearchTaskRequestListener {
        /** @param task the task found, null when no task has that id */
        void onTaskRequestReturned(@Nullable Task<?, ?, ?> task);
    }

    public static synchronized TasksManagerProxy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TasksManagerProxy();
        }
        return sInstance;
    }

    /**
     * Run the task and then the tasks chained after it, one after the other, as long as each completes.
     */
    public void execute(final Task<?, ?, ?> task) {
        synchronized (_tasks) {
            for (Task<?, ?, ?> t = task; t != null; t = t.getNext()) {
                _tasks.put(t.getId(), t);
            }
        }
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean completed = task.run();
                synchronized (_tasks) {
                    _tasks.remove(task.getId());
                }
                Task<?, ?, ?> next = task.getNext();
                if (next != null) {
                    if (completed) {
                        execute(next);
                    } else {
                        synchronized (_tasks) {
                            for (Task<?, ?, ?> t = next; t != null; t = t.getNext()) {
                                _tasks.remove(t.getId());
                            }
                        }
                    }
                }
            }
        });
    }

    public void find(long taskId, SearchTaskRequestListener listener) {
        Task<?, ?, ?> task;
        synchronized (_tasks) {
            task = _tasks.get(taskId);
        }
        listener.onTaskRequestReturned(task);
    }

    /** @return the pending and running tasks */
    public Iterator<Task<?, ?, ?>> getTasks() {
        synchronized (_tasks) {
            return new ArrayList<>(_tasks.values()).iterator();
        }
    }
}
