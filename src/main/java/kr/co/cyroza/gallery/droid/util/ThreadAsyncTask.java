/*
 * Runs doInBackground as a FutureTask on the executor it is given, and hands the outcome to the
 * main thread. The FutureTask's done hook reads the result and posts a Runnable to a main-looper
 * Handler, which calls onCancelled or onPostExecute. The volatile flag is shared by cancel, that
 * Runnable and isCancelled. It is read only when the Runnable runs, so a cancel that lands after
 * the work ends but before the post runs still leads to onCancelled.
 */
package kr.co.cyroza.gallery.droid.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/**
 * An AsyncTask that runs doInBackground on the executor it is given
 * and onPostExecute (or onCancelled, once cancelled) on the main thread.
 */
public abstract class ThreadAsyncTask<Params, Progress, Result> {

    private final Executor mExecutor;
    /**
     * Bound to the main looper at construction, so the task can be built on any thread and its
     * callbacks still run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by cancel on the caller's thread and read by the posted Runnable on the main thread;
     * volatile makes the write visible there.
     */
    private volatile boolean mCancelled;
    private FutureTask<Result> mFuture;

    public ThreadAsyncTask(Executor executor) {
        mExecutor = executor;
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    public final ThreadAsyncTask<Params, Progress, Result> execute(final Params... params) {
        mFuture = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() {
                return doInBackground(params);
            }
        }) {
            @Override
            protected void done() {
                // Stays null when get throws for a cancelled task.
                Result result = null;
                try {
                    result = get();
                } catch (ExecutionException e) {
                    // A failure in doInBackground is rethrown from done on the executor's thread,
                    // and no callback is posted for it.
                    throw new RuntimeException(e.getCause());
                } catch (Exception e) {
                    // cancelled or interrupted: onCancelled follows
                }
                final Result r = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled) {
                            onCancelled();
                        } else {
                            onPostExecute(r);
                        }
                    }
                });
            }
        };
        mExecutor.execute(mFuture);
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // Set before the future is cancelled, because cancelling runs done, whose posted Runnable
        // reads this flag.
        mCancelled = true;
        // Before execute there is no future, so this returns false; the flag stays set, and a
        // later execute still ends in onCancelled.
        return mFuture != null && mFuture.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return mCancelled;
    }
}
