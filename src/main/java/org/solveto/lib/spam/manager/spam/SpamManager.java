/*
 * Keeps the set of package names treated as spam: a server top-spam list merged with the user's
 * local spam and not-spam reports, held in a time-limited Cacher. Local reports live in two
 * in-memory sets persisted as string sets in SharedPreferences; the constructor reloads them and
 * seeds the cache. loadTopSpamReports either merges the local reports alone, when SettingsManager
 * disables the server rule, or fetches the list through Retrofit, then posts a success or failure
 * event on the Otto bus. Local reports edit the cached set while keeping its expiration.
 */
package org.solveto.lib.spam.manager.spam;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.otto.Bus;

import java.util.HashSet;
import java.util.Set;

import org.solveto.lib.spam.manager.cache.Cacher;
import org.solveto.lib.spam.manager.bus.EventBus;
import org.solveto.lib.spam.manager.setting.SettingsManager;
import org.solveto.lib.spam.manager.spam.binding.ReportSpam;
import org.solveto.lib.spam.manager.spam.binding.SpamReport;
import org.solveto.lib.spam.manager.spam.event.LoadTopSpamReportsFailureEvent;
import org.solveto.lib.spam.manager.spam.event.LoadTopSpamReportsSuccessEvent;
import org.solveto.lib.spam.manager.spam.event.ReportSpamFailureEvent;
import org.solveto.lib.spam.manager.spam.event.ReportSpamSuccessEvent;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SpamManager {
    static final String PREF_NAME = "spam_manager";
    static final String PREF_KEY_LOCAL_SPAM_REPORTS = "local_spam_reports";
    static final String PREF_KEY_LOCAL_NOT_SPAM_REPORTS = "local_not_spam_reports";

    public static final String BASE_URL = "https://spam-api.example/api/";
    /**
     * 24 * 60 * 60 = 86400, given to Cacher as the lifetime of the spam set.
     */
    public static final int CACHE_TIME_SPAM_PACKAGE_NAMES = 24 * 60 * 60;

    Cacher<Set<String>> mSpamPackageNamesCache =
            new Cacher<Set<String>>(CACHE_TIME_SPAM_PACKAGE_NAMES);
    /**
     * The two local sets stay disjoint: each report method adds a name to one set and removes it
     * from the other.
     */
    Set<String> mLocalSpamPackageNames = new HashSet<String>();
    Set<String> mLocalNotSpamPackageNames = new HashSet<String>();
    Context mContext;

    private static SpamManager sInstance;

    public static SpamManager getInstance(Context context) {
        if (sInstance == null)
            sInstance = new SpamManager(context);

        return sInstance;
    }

    /**
     * mContext must be set before initLocalData, because getPref reads it.
     */
    public SpamManager(Context context) {
        mContext = context.getApplicationContext();
        initLocalData();
    }

    /**
     * Builds a new adapter and converter on every call.
     */
    public static RestAdapter getApiRestAdapter() {
        JacksonDebugConverter jacksonDebugConverter = new JacksonDebugConverter();
        RestAdapter restAdapter = new RestAdapter.Builder().setConverter(jacksonDebugConverter)
                                                           .setEndpoint(BASE_URL).build();

        return restAdapter;
    }

    public boolean isCachedTopSpamReportsFresh() {
        return mSpamPackageNamesCache.isFresh();
    }

    public Set<String> getCachedTopSpamReports() {
        return mSpamPackageNamesCache.getCache();
    }

    public boolean isSpam(String packageName) {
        boolean isSpam = false;
        Set<String> cache = mSpamPackageNamesCache.getCache();
        if (mSpamPackageNamesCache.isFresh()) {
            isSpam = cache.contains(packageName);
        } else {
            refreshTopSpamReports();
            // A stale set still answers; with no set at all the result is false.
            if (cache != null) {
                isSpam = cache.contains(packageName);
            }
        }

        return isSpam;
    }

    public void refreshTopSpamReports() {
    }

    public void loadTopSpamReports() {
        Log.d("Exception", "loading top spam");

        SettingsManager settingsMgr = SettingsManager.getInstance(mContext);
        // Server disabled: the set holds only the local spam reports, and the success event is
        // posted synchronously.
        if (settingsMgr.isDisableServerSpamRuleEnabled() == true) {
            Set<String> mergedSpams = mergeFilters(new HashSet<String>());
            mSpamPackageNamesCache.setCache(mergedSpams);

            Bus bus = EventBus.getInstance();
            bus.post(new LoadTopSpamReportsSuccessEvent(mergedSpams));
        } else {
            RestAdapter restAdapter = getApiRestAdapter();
            SpamApi api = restAdapter.create(SpamApi.class);

            api.getTopSpamReports(new Callback<SpamReport>() {

                @Override
                public void success(SpamReport spamReport, Response response) {
                    Log.d("Exception", "load top spam success");

                    // Apply the local reports on top of the server's list
                    Set<String> spams = spamReport.getSet();
                    // mergeFilters changes spams in place and returns it, so spams and mergedSpams
                    // are the same set and the event below carries the merged result.
                    Set<String> mergedSpams = mergeFilters(spams);
                    mSpamPackageNamesCache.setCache(mergedSpams);

                    Bus bus = EventBus.getInstance();
                    bus.post(new LoadTopSpamReportsSuccessEvent(spams));
                }

                @Override
                public void failure(RetrofitError error) {
                    // On failure the cached set is left as it was.
                    Log.d("Exception", "load top spam failure");

                    Bus bus = EventBus.getInstance();
                    bus.post(new LoadTopSpamReportsFailureEvent());
                }
            });
        }
    }

    /**
     * Null or empty names are ignored. The local report is kept even if the server call later
     * fails.
     */
    public void reportSpam(final String packageName) {
        if (TextUtils.isEmpty(packageName) == false) {
            Log.d("Exception", "reporting spam " + packageName);

            // Report locally first, before the server call
            reportLocalSpam(packageName);

            RestAdapter restAdapter = getApiRestAdapter();
            SpamApi api = restAdapter.create(SpamApi.class);

            ReportSpam report = new ReportSpam(packageName);
            api.reportSpam(report, new Callback<String>() {

                @Override
                public void success(String result, Response response) {
                    Log.d("Exception", "report spam success " + packageName);

                    Bus bus = EventBus.getInstance();
                    bus.post(new ReportSpamSuccessEvent());
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.d("Exception", "report spam failure " + packageName);

                    Bus bus = EventBus.getInstance();
                    bus.post(new ReportSpamFailureEvent());
                }

            });
        }
    }

    /**
     * Example: with "a.b" in the not-spam set, this moves it to the spam set, persists both sets
     * and adds it to the cached spam set.
     */
    public void reportLocalSpam(String packageName) {
        mLocalSpamPackageNames.add(packageName);
        // Keep local data
        persistLocalSpamReport();

        // Remove from not spam
        boolean removed = mLocalNotSpamPackageNames.remove(packageName);
        // The not-spam set is rewritten only when it actually changed.
        if (removed) {
            persistLocalNotSpamReport();
        }

        // Cache without changing fresh time
        addToCacheKeepExpiration(packageName);
    }

    public void reportLocalNotSpam(String packageName) {
        mLocalNotSpamPackageNames.add(packageName);
        persistLocalNotSpamReport();
        // Remove from spam
        boolean removed = mLocalSpamPackageNames.remove(packageName);
        if (removed) {
            persistLocalSpamReport();
        }

        // Update cache without changing fresh time
        removeFromCacheKeepExpiration(packageName);
    }

    private void persistLocalSpamReport() {
        SharedPreferences pref = getPref();
        pref.edit().putStringSet(PREF_KEY_LOCAL_SPAM_REPORTS, mLocalSpamPackageNames).apply();
    }

    private void persistLocalNotSpamReport() {
        SharedPreferences pref = getPref();
        pref.edit().putStringSet(PREF_KEY_LOCAL_NOT_SPAM_REPORTS, mLocalNotSpamPackageNames)
            .apply();
    }

    private void initLocalData() {
        SharedPreferences pref = getPref();
        if (pref.contains(PREF_KEY_LOCAL_SPAM_REPORTS)) {
            // The null default covers a stored key whose value cannot be read as a string set.
            Set<String> set = pref.getStringSet(PREF_KEY_LOCAL_SPAM_REPORTS, null);
            if (set != null) {
                mLocalSpamPackageNames.addAll(set);
            }
        }

        if (pref.contains(PREF_KEY_LOCAL_NOT_SPAM_REPORTS)) {
            Set<String> set = pref.getStringSet(PREF_KEY_LOCAL_NOT_SPAM_REPORTS, null);
            if (set != null) {
                mLocalNotSpamPackageNames.addAll(set);
            }
        }

        Set<String> cached = mSpamPackageNamesCache.getCache();
        // With no cached set yet, a new one is started so local reports still count.
        if (cached == null) {
            cached = new HashSet<String>();
        }

        cached.addAll(mLocalSpamPackageNames);
        cached.removeAll(mLocalNotSpamPackageNames);
        // Keeps the existing expiration, matching the local-report methods.
        mSpamPackageNamesCache.setCacheKeepExpiration(cached);
    }

    /**
     * Adding before removing means a name present in both local sets ends up excluded; e.g. {x}
     * plus spam {y} minus not-spam {x} gives {y}.
     */
    private Set<String> mergeFilters(Set<String> mergeTo) {
        // Add spams, remove not spams
        mergeTo.addAll(mLocalSpamPackageNames);
        mergeTo.removeAll(mLocalNotSpamPackageNames);

        return mergeTo;
    }

    /**
     * Returns true only when the name was new to an existing set; when a set is created here it
     * returns false even though the name was added.
     */
    private boolean addToCacheKeepExpiration(String packageName) {
        boolean added = false;
        Set<String> cached = mSpamPackageNamesCache.getCache();
        if (cached == null) {
            cached = new HashSet<String>();
            cached.add(packageName);
            mSpamPackageNamesCache.setCacheKeepExpiration(cached);
        } else {
            added = cached.add(packageName);
        }
        return added;
    }

    /**
     * With no cached set there is nothing to remove, so it returns false.
     */
    private boolean removeFromCacheKeepExpiration(String packageName) {
        boolean removed = false;
        Set<String> cached = mSpamPackageNamesCache.getCache();
        if (cached != null) {
            removed = cached.remove(packageName);
        }
        return removed;
    }

    private SharedPreferences getPref() {
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
