/*
 * Starts the floating status-bar window on this broadcast if the user has enabled it, it isn't
 * already running, and the app may draw overlays.
 */
package org.solveto.notiflog.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import org.solveto.notif.manager.Settings2;
import org.solveto.notiflog.service.NLStatusBarWindowService;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Settings2 settings = Settings2.getInstance(context);
        // Before API 23 overlay permission comes with the install, so only M and later need the
        // runtime check.
        if (settings.getShowFloatie() && !NLStatusBarWindowService.isRunning()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || Settings.canDrawOverlays(context))) {
            NLStatusBarWindowService.startWindow(context);
        }
    }
}
