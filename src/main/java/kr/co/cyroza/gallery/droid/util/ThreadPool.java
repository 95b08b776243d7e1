/*
 * Wraps a ThreadPoolExecutor whose threads come from PriorityThreadFactory at background priority.
 * Submitted callables are wrapped in FutureWork, which the executor runs as a Runnable and which
 * is handed back to the caller as the Future, carrying the optional done and cancel listeners.
 * Because the work queue is an unbounded LinkedBlockingQueue, the pool stays at its core size and
 * extra tasks wait in the queue instead of starting new threads.
 */
package kr.co.cyroza.gallery.droid.util;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {

    private static final String TAG = "ThreadPool";

    public interface CancelListener {
        public void onCancel();
    }

    public interface FutureListener<T> {

        public void onFutureDone(Future<T> future);
    }

    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 100;
    /**
     * Idle time in seconds before a thread above the core size may end.
     */
    private static final int KEEP_ALIVE = 10;

    private final Executor mExecutor;

    public Executor getExecutor() {
        return mExecutor;
    }

    public ThreadPool() {
        mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new PriorityThreadFactory("thread-pool",
                android.os.Process.THREAD_PRIORITY_BACKGROUND));
    }

    /**
     * ThreadPoolExecutor throws IllegalArgumentException if a size is negative, the maximum is
     * zero or below the core size, or keepAliveTime is negative.
     */
    public ThreadPool(final int corePoolSize, final int maximumPoolSize, final int keepAliveTime) {
        mExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new PriorityThreadFactory("thread-pool",
                android.os.Process.THREAD_PRIORITY_BACKGROUND));
    }

    public void execute(Runnable runnable) {
        mExecutor.execute(runnable);
    }

    /**
     * The same FutureWork object is run by the executor and returned as the Future.
     */
    public <T> Future<T> submit(FutureWork<T> runnable) {
        mExecutor.execute(runnable);
        return runnable;
    }

    public <T> Future<T> submit(Callable<T> callable, FutureListener<T> listener) {
        return submit(callable, listener, null);
    }

    /**
     * cancelListener may be null, as the two-argument overload passes.
     */
    public <T> Future<T> submit(Callable<T> callable, FutureListener<T> listener, CancelListener cancelListener) {
        FutureWork<T> runnable = new FutureWork<T>(callable, listener, cancelListener);
        mExecutor.execute(runnable);
        return runnable;
    }
}
