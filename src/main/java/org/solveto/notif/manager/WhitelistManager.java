/*
 * Keeps the set of whitelisted package names in a database and mirrors it in an in-memory set
 * loaded at construction. Each mutating method writes through the database helper first and
 * changes the set only when that write succeeds. Lookups read only the in-memory set.
 */
package org.solveto.notif.manager;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solveto.lib.spam.manager.sound.SoundManager;

public class WhitelistManager {
    private static WhitelistManager sInstance;
    protected Context mAppContext;
    protected WhitelistDatabaseHelper mDbHelper;
    protected Set<String> mWhitelist = new HashSet<>();
    protected NotifManager mNotifManager;
    protected SoundManager mSoundManager;

    /**
     * Lazily created; later calls ignore their context. Construction also fetches the notification
     * and sound manager singletons.
     */
    public static WhitelistManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WhitelistManager(context);
        }

        return sInstance;
    }

    public WhitelistManager(Context context) {
        mAppContext = context.getApplicationContext();
        mDbHelper = new WhitelistDatabaseHelper(mAppContext);
        mNotifManager = NotifManager.getInstance(mAppContext);
        mSoundManager = SoundManager.getInstance(mAppContext);

        init();
    }

    public boolean add(String packageName) {
        boolean result = mDbHelper.add(packageName);

        if (result) {
            // DB result is success, so do the same in local store.
            mWhitelist.add(packageName);
        }

        return result;
    }

    /**
     * Returns the live set, so changes made through it never reach the database.
     */
    public Set<String> getWhitelist() {
        return mWhitelist;
    }

    public boolean isWhitelisted(String packageName) {
        return mWhitelist.contains(packageName);
    }

    public boolean updateOrAddWhitelist(String packageName) {
        boolean result = mDbHelper.addOrUpdate(packageName);
        if (result) {
            // DB result is success, so do the same in local store.
            mWhitelist.add(packageName);
        }

        return result;
    }

    public boolean remove(String packageName) {
        boolean result = mDbHelper.remove(packageName);
        if (result) {
            // DB result is success, so do the same in local store.
            mWhitelist.remove(packageName);
        }

        return result;
    }

    /**
     * A null result from the helper leaves the set empty instead of failing.
     */
    protected void init() {
        List<String> whitelist = mDbHelper.getAll();
        if (whitelist != null) {
            mWhitelist.addAll(whitelist);
        }
    }
}
