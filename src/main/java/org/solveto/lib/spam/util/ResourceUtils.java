/*
 * Looks up resources, icons and labels through the platform PackageManager and Resources, falling
 * back to null or a default when a package or resource is missing. System layout and view ids are
 * resolved by name against the "android" package. loadIconDrawable builds on
 * getResourcesForUserPackage to pick the resource set, using this app's resources when no package
 * is given. Lookup failures are logged or ignored rather than thrown.
 */
package org.solveto.lib.spam.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class ResourceUtils {

    public static final String TAG = "ResourceUtils";

    /**
     * getIdentifier returns 0 when no system layout has that name, so callers must treat 0 as not
     * found.
     */
    public static int getSystemLayoutResId(String idName) {
        Resources system = Resources.getSystem();
        int id = system.getIdentifier(idName, "layout", "android");
        return id;
    }

    public static int getSystemViewId(String idName) {
        Resources system = Resources.getSystem();
        int id = system.getIdentifier(idName, "id", "android");
        return id;
    }

    public static PackageManager getPackageManager(Context context) {
        return context.getPackageManager();
    }

    /**
     * A null pkg selects this app's own resources. An unknown package is logged and gives null, so
     * callers must handle a null result.
     */
    public static Resources getResourcesForUserPackage(Context context, final String pkg, final int userId) {
        Resources r;
        PackageManager pm = getPackageManager(context);
        if (pkg != null) {
            try {
                r = pm.getResourcesForApplication(pkg);
            } catch (PackageManager.NameNotFoundException ex) {
                Log.e(TAG, "Icon package not found: " + pkg);
                r = null;
            }
        } else {
            r = context.getResources();
        }
        return r;
    }


    /**
     * Returns null when the package is not installed, since the lookup exception is swallowed.
     */
    public static Drawable loadAppIcon(Context context, String pkg) {
        PackageManager pm = getPackageManager(context);
        Drawable icon = null;
        try {
            icon = pm.getApplicationIcon(pkg);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return icon;
    }

    public static CharSequence loadAppName(Context context, String packageName) {
        // Starts from the package name so that an unknown package still yields a non-null name.
        CharSequence appName = packageName; //not readable as default
        PackageManager pm = getPackageManager(context);
        try {
            // GET_UNINSTALLED_PACKAGES lets the label lookup also find packages that are
            // uninstalled but still known to the system.
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            if (null != applicationInfo) {
                appName = pm.getApplicationLabel(applicationInfo);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appName;
    }


    public static Drawable loadIconDrawable(Context context, final String pkg, final int userId, final int resId) {
        Resources r = getResourcesForUserPackage(context, pkg, userId);
        Drawable icon;
        // A resource id of 0 means no icon, so null is returned before any drawable lookup.
        if (resId == 0) {
            icon = null;
            return icon;
        }
        // When the package is unknown, r is null, and the resulting NullPointerException is a
        // RuntimeException, so it is caught and logged here like a missing drawable.
        try {
            icon = r.getDrawable(resId);
        } catch (RuntimeException e) {
            Log.w(TAG, "Icon not found in "
                    + (pkg != null ? pkg : "<system>")
                    + ": " + Integer.toHexString(resId));
            icon = null;
        }
        return icon;
    }
}
