/*
 * Saves a caught exception through HockeyApp's ExceptionHandler, attributed to the calling thread.
 */
package org.solveto.notiflog.utils;

import net.hockeyapp.android.ExceptionHandler;

public class ExceptionUtils {

    public static void reportException(Exception e) {
        ExceptionHandler.saveException(e, Thread.currentThread(), null);
    }
}
