/*
 * execute calls onPreExecute on the calling thread, queues doInBackground on the one shared worker
 * thread, then posts onPostExecute to the main looper, moving status from PENDING through RUNNING
 * to FINISHED. An exception from doInBackground is logged and onPostExecute receives null, so a
 * null result may mean either a failure or a null return.
 */
package app.feed.common;

import android.os.Handler;
import android.os.Looper;

import app.feed.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs doInBackground on a shared background thread and hands the result to the main thread. */
public abstract class BackgroundTask<Params, Progress, Result> {
    // One daemon thread runs the tasks in order, so they never race each other.
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "BackgroundTask");
        // Daemon, so a queued or running task never keeps the process from exiting.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Written on the calling thread and on the main thread and readable from any thread, hence
     * volatile.
     */
    private volatile Status status = Status.PENDING;

    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onPostExecute(Result result) {
    }

    public void onProgressUpdate(Progress... values) {
    }

    public final Status getStatus() {
        return status;
    }

    @SafeVarargs
    public final void execute(Params... params) {
        status = Status.RUNNING;
        onPreExecute();
        // Bound to the main looper whichever thread calls execute, so onPostExecute always runs on
        // the main thread.
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            Result result = null;
            try {
                result = doInBackground(params);
            } catch (Exception ex) {
                Logger.error(ex);
            }
            final Result done = result;
            main.post(() -> {
                try {
                    onPostExecute(done);
                } finally {
                    // In finally so status still reaches FINISHED if onPostExecute throws.
                    status = Status.FINISHED;
                }
            });
        });
    }
}
