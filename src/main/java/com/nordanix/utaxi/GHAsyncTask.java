package com.nordanix.utaxi;

import android.os.AsyncTask;

/**
 * AsyncTask whose background work may throw: what it throws is kept, and onPostExecute asks
 * hasError() / getErrorMessage() instead of the task dying on the worker thread.
 */
public abstract class GHAsyncTask<A, B, C> extends AsyncTask<A, B, C> {

    /**
     * Written on the worker thread and read in onPostExecute; AsyncTask orders the two.
     */
    private Throwable _error = null;

    protected abstract C saveDoInBackground(A... params) throws Exception;

    @Override
    protected C doInBackground(A... params) {
        try {
            return saveDoInBackground(params);
        } catch (Throwable t) {
            _error = t;
            return null;
        }
    }

    public boolean hasError() {
        return _error != null;
    }

    public String getErrorMessage() {
        // Never null: empty when nothing was thrown.
        return _error != null ? _error.toString() : "";
    }
}
