package com.renmelia.async.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Runs doInBackground on a worker thread and hands progress and the result to the main thread, in
 * the manner of AsyncTask. execute returns the task itself, and a task runs once. A cancelled task
 * never gets onPostExecute.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    private volatile boolean cancelled;
    private FutureTask<Result> future;

    protected abstract Result doInBackground(Params... params);

    /**
     * Runs on the calling thread, before doInBackground.
     */
    protected void onPreExecute() {
    }

    /**
     * Runs on the main thread with the value doInBackground returned.
     */
    protected void onPostExecute(Result result) {
    }

    /**
     * Runs on the main thread with the values given to publishProgress.
     */
    protected void onProgressUpdate(Progress... values) {
    }

    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        if (future != null) {
            throw new IllegalStateException("The task has already been executed");
        }
        onPreExecute();
        future = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() {
                // A call without arguments hands on null: from a raw task the empty array is an
                // Object[], which a subclass's Void... would not accept.
                return doInBackground(params.length == 0 ? null : params);
            }
        }) {
            @Override
            protected void done() {
                final Result result;
                try {
                    result = get();
                } catch (CancellationException | InterruptedException e) {
                    return;
                } catch (ExecutionException e) {
                    throw new RuntimeException("An error occurred in doInBackground()", e.getCause());
                }
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            onPostExecute(result);
                        }
                    }
                });
            }
        };
        EXECUTOR.execute(future);
        return this;
    }

    /**
     * Call from doInBackground; the values reach onProgressUpdate unless the task is cancelled.
     */
    protected final void publishProgress(final Progress... values) {
        if (!cancelled) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        onProgressUpdate(values);
                    }
                }
            });
        }
    }

    /**
     * Returns false when the task had already finished.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return future == null || future.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    private static void runOnMain(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
