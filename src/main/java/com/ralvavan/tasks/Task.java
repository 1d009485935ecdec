package com.ralvavan.tasks;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A unit of background work run by the {@link TasksManagerProxy}. Tasks can be chained with {@link #then(Task)}: the
 * next one runs once this one has completed; cancelling a task cancels the tasks chained after it, and a chain is
 * cancelled as a whole through its {@link #head()}. The listener is called on the main thread.
 */
public abstract class Task<Params, Progress, Result> {

    /**
     * Outcome and progress of a task, called on the main thread.
     */
    public interface TaskListener<Progress, Result> {
        void onTaskProgress(Task<?, Progress, Result> task, Progress progress);

        void onTaskCompleted(Task<?, Progress, Result> task, Result result);

        void onTaskCancelled(Task<?, Progress, Result> task);

        void onTaskFailed(Task<?, Progress, Result> task, Exception e);
    }

    private static final AtomicLong sNextId = new AtomicLong(1);
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final long _id = sNextId.getAndIncrement();
    private final AtomicBoolean _cancelled = new AtomicBoolean(false);
    private final Params _params;
    private final TaskInfo _taskInfo;
    private TaskListener<Progress, Result> _listener;
    private Task<?, ?, ?> _previous;
    private Task<?, ?, ?> _next;

    protected Task(Params params, @Nullable TaskInfo taskInfo) {
        _params = params;
        _taskInfo = taskInfo;
    }

    /** The work, on a background thread. Throw a CancellationException to stop after a cancel. */
    protected abstract Result doInBackground(Params params) throws Exception;

    /** Called on the cancelling thread when the task is cancelled, to stop the running work. */
    protected void onCancelRequested() {
    }

    public long getId() {
        return _id;
    }

    @Nullable
    public TaskInfo getTaskInfo() {
        return _taskInfo;
    }

    public void setListener(@Nullable TaskListener<Progress, Result> listener) {
        _listener = listener;
    }

    /**
     * Run next after this task.
     * @return next, to chain further
     */
    public <T extends Task<?, ?, ?>> T then(T next) {
        _next = next;
        ((Task<?, ?, ?>) next)._previous = this;
        return next;
    }

    /** @return the task chained after this one, null at the end of the chain */
    @Nullable
    public Task<?, ?, ?> getNext() {
        return _next;
    }

    /** @return the first task of the chain this task belongs to */
    public Task<?, ?, ?> head() {
        Task<?, ?, ?> head = this;
        while (head._previous != null) {
            head = head._previous;
        }
        return head;
    }

    /**
     * Cancel this task and the ones chained after it.
     * @param mayInterruptIfRunning kept for the callers; the running work is always asked to stop
     */
    public void cancel(boolean mayInterruptIfRunning) {
        if (_cancelled.compareAndSet(false, true)) {
            onCancelRequested();
        }
        if (_next != null) {
            _next.cancel(mayInterruptIfRunning);
        }
    }

    public boolean isCancelled() {
        return _cancelled.get();
    }

    /** Report progress to the listener, from the background work. */
    protected void publishProgress(final Progress progress) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_listener != null && !isCancelled()) {
                    _listener.onTaskProgress(Task.this, progress);
                }
            }
        });
    }

    /**
     * Run the work on the calling (background) thread and post its outcome.
     * @return whether it completed
     */
    boolean run() {
        Result result = null;
        Exception failure = null;
        if (!isCancelled()) {
            try {
                result = doInBackground(_params);
            } catch (CancellationException e) {
                _cancelled.set(true);
            } catch (Exception e) {
                failure = e;
            }
        }
        final boolean cancelled = isCancelled();
        final Exception error = failure;
        final Result value = result;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_listener == null) {
                    return;
                }
                if (cancelled) {
                    _listener.onTaskCancelled(Task.this);
                } else if (error != null) {
                    _listener.onTaskFailed(Task.this, error);
                } else {
                    _listener.onTaskCompleted(Task.this, value);
                }
            }
        });
        return !cancelled && error == null;
    }
}
