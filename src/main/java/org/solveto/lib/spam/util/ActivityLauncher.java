package org.solveto.lib.spam.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts an activity from any context: outside an activity the intent gets FLAG_ACTIVITY_NEW_TASK.
 * Returns false, instead of throwing, when nothing handles the intent.
 */
public class ActivityLauncher {

    public static boolean launch(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w("ActivityLauncher", "cannot start " + intent, e);
            return false;
        }
    }
}
