/*
 * Stores one user flag, whether a first-time label was dismissed, in the private "settings"
 * preferences file. The flag sits behind a singleton built from the application context on the
 * first getInstance call.
 */
package org.solveto.lib.spam.manager.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsManager {
    private static PrefsManager instance;
    private SharedPreferences prefs;
    private Context context;

    public static PrefsManager getInstance(Context c) {
        if (instance == null) {
            instance = new PrefsManager(c.getApplicationContext());
        }

        return instance;
    }

    public PrefsManager(Context context) {
        this.context = context;
        this.prefs = getPrefs();
    }

    public boolean isLabelDismissed() {
        // Reads false until setLabelDismissed has run, and nothing here resets it afterwards.
        return getPrefs().getBoolean("ignore_app_first_time_label_dismissed", false);
    }

    public void setLabelDismissed() {
        // apply writes to disk in the background, but the next read already sees true.
        getPrefs().edit().putBoolean("ignore_app_first_time_label_dismissed", true).apply();
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

}
