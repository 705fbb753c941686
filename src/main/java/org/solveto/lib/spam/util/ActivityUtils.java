/*
 * Builds an intent for the system's per-app notification settings screen. The package name goes in
 * the app_package extra, and when the package manager finds the package its uid goes in app_uid;
 * for an unknown package the uid extra is left out.
 */
package org.solveto.lib.spam.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ActivityUtils {

    public static Intent getAppDetailsActivityIntent(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("app_package", packageName);
        // The -1 start value never reaches the intent, because only a uid that was found is added.
        int uid = -1;

        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_SHARED_LIBRARY_FILES);
            uid = ai.uid;
            intent.putExtra("app_uid", uid);
        } catch (PackageManager.NameNotFoundException e) {
            // DO NOTHING
        }
        return intent;
    }

}
