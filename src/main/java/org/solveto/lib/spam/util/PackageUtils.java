/*
 * Looks up an installed app's icon and display label through the PackageManager. A failed lookup
 * gives a null icon, or the package name as the label.
 */
package org.solveto.lib.spam.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class PackageUtils {

  public static PackageManager getPackageManager(Context context) {
    return context.getPackageManager();
  }

  public static Drawable getAppIcon(Context context, String packageName) {
    PackageManager pm = getPackageManager(context);
    Drawable appIcon = null;
    try {
      appIcon = pm.getApplicationIcon(packageName);
    } catch (PackageManager.NameNotFoundException | OutOfMemoryError e1) {
      // no icon available, null is returned
    }
    return appIcon;
  }

  public static CharSequence getAppLabel(Context context, String packageName) {
    // falls back to the package name when no label is found
    final CharSequence defaultValue = packageName;
    CharSequence result = defaultValue;
    PackageManager pm = getPackageManager(context);
    try {
      // GET_UNINSTALLED_PACKAGES also matches apps that were removed but kept their data
      // directory, so they can still get a label.
      ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
      if (applicationInfo != null) {
        final CharSequence label = pm.getApplicationLabel(applicationInfo);
        result = label;
      }
    } catch (PackageManager.NameNotFoundException e) {
    }
    return result;
  }
}
