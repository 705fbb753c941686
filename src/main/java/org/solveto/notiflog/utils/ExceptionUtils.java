package org.solveto.notiflog.utils;

import net.hockeyapp.android.d_2;

public class ExceptionUtils {

    /**
     * Passes the current thread along, so the exception is attributed to whichever thread calls
     * this.
     */
    public static void reportException(Exception e) {
        d_2.a(e, Thread.currentThread(), null);
    }
}
