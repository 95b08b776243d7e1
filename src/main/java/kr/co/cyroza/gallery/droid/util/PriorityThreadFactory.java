/*
 * Thread factory that numbers its threads from 0 in creation order and sets each one's Android
 * priority.
 */
package kr.co.cyroza.gallery.droid.util;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named name-N that run at the given android priority.
 */
public class PriorityThreadFactory implements ThreadFactory {

    private final AtomicInteger mNumber = new AtomicInteger();
    private final String mName;
    private final int mPriority;

    public PriorityThreadFactory(String name, int priority) {
        mName = name;
        mPriority = priority;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, mName + '-' + mNumber.getAndIncrement()) {
            @Override
            public void run() {
                // Process.setThreadPriority applies to the calling thread, so it is set here, at
                // the start of run, on the new thread itself.
                Process.setThreadPriority(mPriority);
                super.run();
            }
        };
    }
}
