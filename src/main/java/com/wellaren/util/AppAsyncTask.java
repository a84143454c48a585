/*
 * Wraps android.os.AsyncTask so that subclasses implement four no-argument hooks. execute runs
 * onPreExecute on the calling thread, then doInBackground on the shared serial executor, then
 * onPostExecute or onCancelled back on the main thread.
 */
package com.wellaren.util;

import android.os.AsyncTask;

/**
 * Work off the main thread: tasks run one at a time in the order they were started, and their
 * results come back on the main thread.
 */
public abstract class AppAsyncTask {
    public enum Status { PENDING, RUNNING, FINISHED }

    /**
     * Volatile because the main thread writes it while other threads may read it. It turns
     * FINISHED before the final hook runs, so that hook already sees FINISHED.
     */
    public volatile Status status = Status.PENDING;

    protected abstract void onPreExecute();

    protected abstract Object doInBackground();

    protected abstract void onPostExecute(Object result);

    protected abstract void onCancelled();

    /**
     * The params are not used. Each call creates a new inner task, and status is RUNNING before
     * onPreExecute runs.
     */
    public final void execute(Void... params) {
        status = Status.RUNNING;
        onPreExecute();
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... ignored) {
                return AppAsyncTask.this.doInBackground();
            }

            @Override
            protected void onPostExecute(Object result) {
                status = AppAsyncTask.Status.FINISHED;
                AppAsyncTask.this.onPostExecute(result);
            }

            @Override
            protected void onCancelled() {
                status = AppAsyncTask.Status.FINISHED;
                AppAsyncTask.this.onCancelled();
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
