/*
 * Stand-in for utilcode's ThreadUtils (com.blankj:utilcode 1.22.1, not served): runs a task on a
 * single-thread or a cached executor and hands its result to onSuccess on the main thread.
 */
package com.blankj.utilcode.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadUtils {

    private static final ExecutorService SINGLE = Executors.newSingleThreadExecutor();
    private static final ExecutorService CACHED = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static <T> void executeBySingle(SimpleTask<T> task) {
        SINGLE.execute(task);
    }

    public static <T> void executeByCached(SimpleTask<T> task) {
        CACHED.execute(task);
    }

    public abstract static class SimpleTask<T> implements Runnable {

        public abstract T doInBackground() throws Throwable;

        public abstract void onSuccess(T result);

        @Override
        public final void run() {
            try {
                final T result = doInBackground();
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        onSuccess(result);
                    }
                });
            } catch (Throwable t) {
                // Failures only go to the log here. In utilcode, SimpleTask passes them to an
                // onFail method that subclasses can override, and this stub has no such hook.
                Log.e("ThreadUtils", "task failed", t);
            }
        }
    }
}
