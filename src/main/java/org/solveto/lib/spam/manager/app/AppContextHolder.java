/*
 * Holds one application Context for the process; the first getInstance call fixes it from the
 * caller's context, and later arguments are ignored.
 */
package org.solveto.lib.spam.manager.app;

import android.content.Context;

public class AppContextHolder {
    Context appContext;

    private static AppContextHolder instance;

    public static AppContextHolder getInstance(Context c) {
        if (instance == null) {
            instance = new AppContextHolder(c);
        }

        return instance;
    }

    public AppContextHolder(Context context) {
        this.appContext = context.getApplicationContext();
    }
}
