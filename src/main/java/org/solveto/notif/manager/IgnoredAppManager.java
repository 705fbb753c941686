/*
 * Keeps an in-memory set of ignored package names that mirrors IgnoredAppDatabaseHelper. The
 * constructor loads every stored name into the set. add, addOrUpdate and remove write the database
 * first and change the set only when the helper reports success, so isIgnored answers from memory
 * without a query.
 */
package org.solveto.notif.manager;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IgnoredAppManager {

    protected Set<String> ignoredApps = new HashSet<String>();
    protected IgnoredAppDatabaseHelper helper;
    protected Context context;

    private static IgnoredAppManager instance;

    /**
     * Creates the shared instance on the first call; on later calls the context argument is
     * ignored.
     */
    public static IgnoredAppManager getInstance(Context context) {
        if (instance == null) {
            instance = new IgnoredAppManager(context);
        }
        return instance;
    }

    public IgnoredAppManager(Context context) {
        // Holding the application context keeps the shared instance from referring to a
        // shorter-lived context such as an Activity.
        this.context = context.getApplicationContext();
        helper = new IgnoredAppDatabaseHelper(this.context);
        loadFromDatabase();
    }

    public boolean add(String packageName) {
        boolean success = helper.add(packageName);
        if (success) {
            ignoredApps.add(packageName);
        }
        return success;
    }

    public Set<String> getIgnoredApps() {
        // Returns the live set, not a copy: the caller sees later changes, and any change the
        // caller makes never reaches the database.
        return ignoredApps;
    }

    public boolean isIgnored(String packageName) {
        return ignoredApps.contains(packageName);
    }

    public boolean addOrUpdate(String packageName) {
        boolean success = helper.addOrUpdate(packageName);
        if (success) {
            ignoredApps.add(packageName);
        }
        return success;
    }

    public boolean remove(String packageName) {
        boolean success =  helper.remove(packageName);
        if (success) {
            ignoredApps.remove(packageName);
        }
        return success;
    }

    protected void loadFromDatabase() {
        List<String> packageData = helper.getAll();
        if (null != packageData) {
            ignoredApps.addAll(packageData);
        }
    }
}
