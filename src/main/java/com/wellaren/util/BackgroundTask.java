package com.wellaren.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground() off the main thread, then onPostExecute() on it. All tasks share one
 * background thread, so they run in the order they were started.
 */
public abstract class BackgroundTask {
    private static final Executor SERIAL = Executors.newSingleThreadExecutor();

    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    public volatile TaskStatus status = TaskStatus.PENDING;

    public final void execute() {
        status = TaskStatus.RUNNING;
        onPreExecute();
        final Handler mainThread = new Handler(Looper.getMainLooper());
        SERIAL.execute(new Runnable() {
            @Override
            public void run() {
                final Object result = doInBackground();
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onPostExecute(result);
                        } finally {
                            status = TaskStatus.FINISHED;
                        }
                    }
                });
            }
        });
    }

    protected void onPreExecute() {
    }

    protected abstract Object doInBackground();

    protected void onPostExecute(Object result) {
    }

    /** The screens override it; no task is cancelled, so nothing calls it. */
    protected void onCancelled() {
    }
}
