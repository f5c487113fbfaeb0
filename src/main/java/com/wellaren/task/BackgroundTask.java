package com.wellaren.task;

import android.os.AsyncTask;

/**
 * A task whose doInBackground runs off the main thread, one task after another, and whose other
 * callbacks run on the main thread. Its state is FINISHED once onPostExecute or onCancelled has run.
 */
public abstract class BackgroundTask {
    public enum TaskState { RUNNING, FINISHED }

    public TaskState state;

    protected abstract void onPreExecute();

    protected abstract Object doInBackground();

    protected abstract void onPostExecute(Object result);

    protected abstract void onCancelled();

    public final void execute() {
        state = TaskState.RUNNING;
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected void onPreExecute() {
                BackgroundTask.this.onPreExecute();
            }

            @Override
            protected Object doInBackground(Void... params) {
                return BackgroundTask.this.doInBackground();
            }

            @Override
            protected void onPostExecute(Object result) {
                BackgroundTask.this.onPostExecute(result);
                state = TaskState.FINISHED;
            }

            @Override
            protected void onCancelled() {
                BackgroundTask.this.onCancelled();
                state = TaskState.FINISHED;
            }
        }.execute();
    }
}
