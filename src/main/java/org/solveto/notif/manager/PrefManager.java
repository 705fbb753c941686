/*
 * Reads and writes user settings in a private SharedPreferences file named by PREF_NAME. Getters
 * fall back to defaults from app resources, or to fixed values, when a key was never stored.
 * Setters use apply, which updates the in-memory preferences at once and writes to disk
 * asynchronously.
 */
package org.solveto.notif.manager;

import android.content.Context;
import android.content.SharedPreferences;

import org.solveto.notif.R;

public class PrefManager {
    private static PrefManager sInstance;
    private SharedPreferences mPref;
    private Context mContext;

    public static final String PREF_NAME = "settings";


    /**
     * The shared instance holds the application context, so it does not keep an activity alive.
     */
    public static PrefManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PrefManager(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * Callers constructing directly keep whatever context they pass.
     */
    public PrefManager(Context context) {
        mContext = context;
        mPref = getPref();
    }

    public boolean isFloatieEnabled() {
        // The resource default is looked up on every call, so a changed resource takes effect for
        // users who never stored the setting.
        boolean def = mContext.getResources().getBoolean(R.bool.show_floatie_default);
        return getPref().getBoolean("show_floatie", def);
    }

    public void setFloatieEnabled(boolean enabled) {
        getPref().edit().putBoolean("show_floatie", enabled).apply();
    }

    public int getSpamThreshold() {
        int def = mContext.getResources().getInteger(R.integer.spam_threshold_default);
        return getPref().getInt("spam_threshold", def);
    }

    public void setSpamThreshold(int val) {
        getPref().edit().putInt("spam_threshold", val).apply();
    }

    public int getSpamFeatureBias() {
        int def = mContext.getResources().getInteger(R.integer.spam_feature_bias_default);
        return getPref().getInt("spam_feature_bias", def);
    }

    public void setSpamFeatureBias(int val) {
        getPref().edit().putInt("spam_feature_bias", val).apply();
    }

    public int getHamFeatureBias() {
        int def = mContext.getResources().getInteger(R.integer.ham_feature_bias_default);
        return getPref().getInt("ham_feature_bias", def);
    }

    public void setHamFeatureBias(int val) {
        getPref().edit().putInt("ham_feature_bias", val).apply();
    }

    /**
     * Checks whether the key is present, which tells a stored -1 apart from an unset value that
     * getSnoozeDefaultDuration also reports as -1.
     */
    public boolean isSnoozeDefaultDurationSet() {
        return getPref().contains("snooze_default_duration");
    }

    public int getSnoozeDefaultDuration() {
        // Returns -1 if duration is not set
        return getPref().getInt("snooze_default_duration", -1);
    }

    public void setSnoozeDefaultDuration(int minutes) {
        getPref().edit().putInt("snooze_default_duration", minutes).apply();
    }

    /**
     * The key is the prefix joined with the id, e.g. id 3 reads snooze_custom_duration3.
     */
    @SuppressWarnings("unused")
    public int getSnoozeCustomDuration(int id) {
        // Returns -1 if duration is not set
        return getPref().getInt("snooze_custom_duration" + id, -1);
    }

    @SuppressWarnings("unused")
    public void setSnoozeCustomDuration(int id, int minutes) {
        getPref().edit().putInt("snooze_custom_duration" + id, minutes).apply();
    }

    public boolean isBetaDialogShown() {
        return getPref().getBoolean("beta_dialog_shown", false);
    }

    public void setBetaDialogShown(boolean val) {
        getPref().edit().putBoolean("beta_dialog_shown", val).apply();
    }

    /**
     * Stored as an integer rather than a flag; 0 when never stored.
     */
    public int getTutorialShown() {
        return getPref().getInt("tutorial_shown", 0);
    }

    public void setTutorialShown(int val) {
        getPref().edit().putInt("tutorial_shown", val).apply();
    }

    /**
     * Fetched on each call rather than through mPref; Android returns the same cached instance for
     * a given name within a process.
     */
    private SharedPreferences getPref() {
        return mContext.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
    }
}
