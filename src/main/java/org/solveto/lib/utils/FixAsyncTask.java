/*
 * Adds a way to run AsyncTask subclasses on the shared thread pool instead of one at a time.
 */
package org.solveto.lib.utils;

import android.os.AsyncTask;

public abstract class FixAsyncTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result> {

    public final AsyncTask<Params, Progress, Result> executeParallel(Params... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }
}
