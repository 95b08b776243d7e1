package kr.co.cyroza.gallery.droid.util;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A task run by {@link ThreadPool}: calls its listener on the worker thread when the work is done.
 * A cancelled task calls the cancel listener instead (its listener would fail in get()).
 */
public class FutureWork<T> extends FutureTask<T> {

    private final ThreadPool.FutureListener<T> mListener;
    private final ThreadPool.CancelListener mCancelListener;

    public FutureWork(Callable<T> callable, ThreadPool.FutureListener<T> listener) {
        this(callable, listener, null);
    }

    public FutureWork(Callable<T> callable, ThreadPool.FutureListener<T> listener,
            ThreadPool.CancelListener cancelListener) {
        super(callable);
        mListener = listener;
        mCancelListener = cancelListener;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // False when the task is already done or cancelled, and then no cancel listener is called.
        boolean cancelled = super.cancel(mayInterruptIfRunning);
        if (cancelled && mCancelListener != null) {
            // Runs on the thread that called cancel, after done() has returned.
            mCancelListener.onCancel();
        }
        return cancelled;
    }

    @Override
    protected void done() {
        // done() also runs after cancel or an exception. mListener must be non-null for any task
        // that is not cancelled.
        if (!isCancelled()) {
            mListener.onFutureDone(this);
        }
    }
}
