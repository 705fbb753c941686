/*
 * Typed getters and setters over the private "settings" SharedPreferences file; each reads or
 * writes one fixed key with its own default. Writes use apply(), which updates the in-memory
 * values at once and saves to disk in the background. Some methods go through the mPref captured
 * at construction and others through getPref(). Within a process both refer to the same
 * preferences file.
 */
package org.solveto.lib.spam.manager.setting;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsManager {

  private static SettingsManager sInstance;
  private Context mContext;
  private SharedPreferences mPref;

  /**
   * Lazily created and bound to the application context, so the singleton does not keep an
   * activity alive.
   */
  public static SettingsManager getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new SettingsManager(context.getApplicationContext());
    }

    return sInstance;
  }

  public final static String PREF_NAME = "settings";

  /**
   * Public, so extra instances can be built. Each one reads and writes the same preferences file.
   */
  public SettingsManager(Context mContext) {
    this.mContext = mContext;
    this.mPref = getPref();
  }

  public boolean isSpamDigestEnabled() {
    // Defaults to true until a value has been stored.
    return getPref()
        .getBoolean("show_spam_digest", true);
  }

  public void setSpamDigestEnabled(boolean enabled) {
    getPref().edit()
        .putBoolean("show_spam_digest", enabled)
        .apply();
  }

  public long getLastSpamDigestTime() {
    // Returns 0 when nothing has been stored yet.
    return getPref()
        .getLong("last_spam_digest_time", 0);
  }

  public void setLastSpamDigestTime(long timeMilli) {
    getPref().edit()
        .putLong("last_spam_digest_time", timeMilli)
        .apply();
  }

  public boolean isNotifGroupByAppEnabled() {
    return mPref.getBoolean("group_by_app", false);
  }

  public void setNotifGroupByAppEnabled(boolean enabled) {
    mPref.edit()
        .putBoolean("group_by_app", enabled)
        .apply();
  }

  public boolean isBlockOutdatedNotif() {
    return mPref.getBoolean("block_outdated_notif", true);
  }

  public boolean isShowManageNotifEnabled() {
    return mPref.getBoolean("show_manage_notif", false);
  }

  public boolean isDisableServerSpamRuleEnabled() {
    return mPref.getBoolean("disable_server_spam_rule", false);
  }

  public boolean isTimedNotifDismissEnabled() {
    return getPref().getBoolean("timed_notif_dismiss", true);
  }

  public void setTimedNotifDismissEnabled(boolean enabled) {
    getPref().edit()
        .putBoolean("timed_notif_dismiss", enabled)
        .apply();
  }

  public boolean isWhiteListLabelDismissed() {
    return getPref()
        .getBoolean("white_list_label_dismissed", false);
  }

  /**
   * Can only set the flag to true; this class has no way to reset it.
   */
  public void setWhiteListLabelDismissed() {
    getPref().edit()
        .putBoolean("white_list_label_dismissed", true)
        .apply();
  }

  public boolean isTutorialRequired() {
    // Defaults to true, so the tutorial is required until setTutorialRequired(false) is stored.
    return getPref()
        .getBoolean("tutorial_required", true);
  }

  public void setTutorialRequired(boolean required) {
    getPref().edit()
        .putBoolean("tutorial_required", required)
        .apply();
  }

  public int getSpamRead() {
    return getPref().getInt("spam_read", 0);
  }

  public void setSpamRead(int count) {
    getPref().edit()
        .putInt("spam_read", count)
        .apply();
  }

  private SharedPreferences getPref() {
    // MODE_PRIVATE limits the file to this app. The same name always selects the same file.
    return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
  }

}
