package org.solveto.lib.task;

import android.os.AsyncTask;

/**
 * Wrapper for AsyncTask that allows easy use of THREAD_POOL_EXECUTOR
 * 
 * 
 * @param <Params>
 *            the type of the parameters sent to the task upon execution.
 * @param <Progress>
 *            the type of the progress units published during the background computation.
 * @param <Result>
 *            the type of the result of the background computation.
 * 
 */
public abstract class PoolTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
  /**
   * Calls executeOnExecutor with THREAD_POOL_EXECUTOR on this AsyncTask.
   */
  public final AsyncTask<Params, Progress, Result> executeOnPool(Params... params) {
    // Runs on the shared parallel pool instead of the serial executor that plain execute() uses,
    // so tasks started this way may overlap each other.
    return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
  }

}
