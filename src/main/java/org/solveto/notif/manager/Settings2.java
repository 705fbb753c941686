/*
 * Wraps the app's private "settings" SharedPreferences in one shared instance with typed getters
 * and setters. Getters fall back to defaults from app resources, or to constants, when a key is
 * absent. Most setters write with apply and then call notifyPrefChanged, which posts a
 * PrefChangedEvent on the bus from the main thread. Some getters also write: the floatie size
 * getters save their default on the first read, and getVersionChange stores the current version on
 * every call. Snooze option lists are saved as Base64 strings produced by JsonUtils.
 */
package org.solveto.notif.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;

import org.solveto.notif.R;
import org.solveto.notif.model.SnoozeOption;
import org.solveto.notif.util.NotifUtils;

/**
 * App settings
 * main signature interfaces are getXXX, hasXXX, setXXX
 */
public class Settings2 {

    /**
     * A main-looper Handler that notifyPrefChanged uses to move posts from background threads to
     * the main thread.
     */
    private Handler handler;

    /**
     * value is the boxed setter argument (Integer, Boolean, Long, String or ArrayList depending on
     * the key), so subscribers must cast according to key.
     */
    public static class PrefChangedEvent {
        public String key;
        public Object value;
        public PrefChangedEvent(String key, Object value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * An event with no fields, posted on the calling thread after the floatie minimum width or
     * height is set.
     */
    public static class FloatieSizeChanged {

    }

    public static class SnoozeQuickSelectChanged {
        public List<SnoozeOption> snoozeOptions;
        public SnoozeQuickSelectChanged(List<SnoozeOption> snoozeOptions) {
            // The list is copied, so later changes to the caller's list do not alter the event.
            this.snoozeOptions = new ArrayList<SnoozeOption>(snoozeOptions);
        }
    }

    /**
     * Public because NotificationCache matches PrefChangedEvent keys against it.
     */
    public static final String MAX_HISTORY_NOTIF_COUNT = "max_history_notif_count";

    private static final String SHOW_FLOATIE = "show_floatie";

    private static final String FLOATIE_SLIDE_FROM_DIRECTION = "floatie_slide_from_direction";

    private static final String FLOATIE_MIN_BKG_COLOR = "floatie_min_bkg_color";
    private static final String FLOATIE_FULL_BKG_COLOR = "floatie_full_bkg_color";
    private static final String FLOATIE_MIN_POSITION = "floatie_min_position";
    private static final String FLOATIE_MIN_WIDTH = "floatie_min_width";
    private static final String FLOATIE_MIN_HEIGHT = "floatie_min_height";
    private static final String SCREEN_BKG_COLOR = "screen_bkg_color";
    private static final String NOTIF_CARD_BKG_COLOR = "notif_card_bkg_color";
    private static final String NOTIF_CARD_TEXT_COLOR = "notif_card_text_color";
    private static final String APP_TEXT_COLOR = "app_text_color";

    private static final String HOUR_OF_DAY_TIME = "hour_of_day_time";
    private static final String HISTORY_SHOW_ONGOING = "history_show_ongoing";
    private static final String RECENT_SHOW_ONGOING = "recent_show_ongoing";

    private static final String MERGE_QUICK_NOTIF_UPDATE = "merge_quick_notif_update";
    private static final String MERGE_QUICK_NOTIF_UPDATE_THRESHOLD = "merge_quick_notif_update_threshold";

    private static final String APP_VERSION = "app_version";
    private static final String TUTORIAL_SHOWN = "tutorial_shown";
    private static final String SNOOZE_DEFAULT_DURATION = "snooze_default_duration";
    private static final String SNOOZE_OPTIONS = "snooze_options";
    private static final String LEGACY_BITMAPS_MIGRATED = "legacy_bitmaps_migrated";
    private static final String SNOOZE_QUICK_SELECT = "snooze_quickselect";
    private static final String SNOOZE_ADV_TUT_SHOWN = "snooze_adv_tut_shown";
    /**
     * Used as a prefix: the reminder name is appended to make one key per reminder.
     */
    private static final String LAST_REMINDER_SHOWN_TIME = "last_reminder_shown_time";

    private static Settings2 instance;

    /**
     * The constructor is private, so this is the only way to get an instance; on later calls the
     * context argument is ignored.
     */
    public static Settings2 getInstance(Context context) {
        if (instance == null) {
            instance = new Settings2(context);
        }
        return instance;
    }

    private Context context;
    private SharedPreferences prefs;
    private com.squareup.otto.Bus bus;

    private Settings2(Context context) {
        // Holding the application context keeps the shared instance from referring to a
        // shorter-lived context.
        this.context = context.getApplicationContext();
        bus = org.solveto.lib.spam.manager.bus.EventBus.getInstance();
        handler = new Handler(Looper.getMainLooper());
        prefs = loadPreferences();
    }

    public int getMaxHistoryNotifCount() {
        int dflt = getDefaultMaxHistoryNotifCount();
        int maxCount = prefs.getInt(MAX_HISTORY_NOTIF_COUNT, dflt);
        return maxCount;
    }

    public int getDefaultMaxHistoryNotifCount() {
        return context.getResources().getInteger(R.integer.max_history_notif_count);
    }

    public boolean getMergeQuickNotifUpdate() {
        boolean dflt = context.getResources().getBoolean(R.bool.merge_quick_notif_update);
        return prefs.getBoolean(MERGE_QUICK_NOTIF_UPDATE, dflt);
    }

    public int getMergeQuickNotifUpdateThreshold() {
        int dflt = context.getResources().getInteger(R.integer.merge_quick_notif_update_threshold);
        return prefs.getInt(MERGE_QUICK_NOTIF_UPDATE_THRESHOLD, dflt);
    }

    public boolean getShowFloatie() {
        boolean dflt = context.getResources().getBoolean(R.bool.show_floatie_default);
        return prefs.getBoolean(SHOW_FLOATIE, dflt);
    }

    public void setShowFloatie(boolean show) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after this returns the new value.
        prefs.edit().putBoolean(SHOW_FLOATIE, show).apply();
        notifyPrefChanged(SHOW_FLOATIE, show);
    }

    public int getFloatieDragFromDirection() {
        String dflt = context.getResources().getString(R.string.floatie_default_drag_from_direction);
        String dir = prefs.getString(FLOATIE_SLIDE_FROM_DIRECTION, dflt);
        // The value is stored as a string and parsed, so a non-numeric stored or default value
        // makes parseInt throw NumberFormatException.
        return Integer.parseInt(dir);
    }

    public int getDefaultFloatieMinBkgColor() {
        return context.getResources().getColor(R.color.floatie_min_bkg_color);
    }

    public int getFloatieMinBkgColor() {
        int dflt = getDefaultFloatieMinBkgColor();
        return prefs.getInt(FLOATIE_MIN_BKG_COLOR, dflt);
    }

    public int getFloatieFullBkgColor() {
        int dflt = context.getResources().getColor(R.color.floatie_full_bkg_color);
        return prefs.getInt(FLOATIE_FULL_BKG_COLOR, dflt);
    }

    public int getFloatieMinPosition() {
        String dflt = context.getResources().getString(R.string.floatie_min_position);
        String minPosStr = prefs.getString(FLOATIE_MIN_POSITION, dflt);
        return Integer.parseInt(minPosStr);
    }

    public void initFloatieMinWidth(boolean overwrite) {
        // Writes the default when the key is absent or when overwrite is true. The write goes
        // through setFloatieMinWidth, so it also posts PrefChangedEvent and FloatieSizeChanged.
        if (overwrite || !prefs.contains(FLOATIE_MIN_WIDTH)) {
            setFloatieMinWidth(getDefaultFloatieMinWidth());
        }
    }

    public int getDefaultFloatieMinWidth() {
        return context.getResources().getDimensionPixelSize(R.dimen.floatie_min_width);
    }

    public int getFloatieMinWidth() {
        // Makes sure the key exists before reading. The first read therefore saves the default and
        // fires both change events, and after that the fallback below is never used.
        initFloatieMinWidth(false);
        int dflt = context.getResources().getDimensionPixelSize(R.dimen.floatie_min_width);
        return prefs.getInt(FLOATIE_MIN_WIDTH, dflt);
    }

    public void setFloatieMinWidth(int minWidth) {
        prefs.edit().putInt(FLOATIE_MIN_WIDTH, minWidth).apply();
        notifyPrefChanged(FLOATIE_MIN_WIDTH, minWidth);
        org.solveto.lib.spam.manager.bus.EventBus.getInstance().post(new FloatieSizeChanged());
    }

    public void initFloatieMinHeight(boolean overwrite) {
        if (overwrite || !prefs.contains(FLOATIE_MIN_HEIGHT)) {
            setFloatieMinHeight(getDefaultFloatieMinHeight());
        }
    }

    public int getDefaultFloatieMinHeight() {
        // The default is the status bar height from NotifUtils, so it depends on the device.
        return NotifUtils.statusBarHeight(context);
    }

    public int getFloatieMinHeight() {
        initFloatieMinHeight(false);
        int dflt = getDefaultFloatieMinHeight();
        return prefs.getInt(FLOATIE_MIN_HEIGHT, dflt);
    }

    public void setFloatieMinHeight(int minHeight) {
        prefs.edit().putInt(FLOATIE_MIN_HEIGHT, minHeight).apply();
        notifyPrefChanged(FLOATIE_MIN_HEIGHT, minHeight);
        org.solveto.lib.spam.manager.bus.EventBus.getInstance().post(new FloatieSizeChanged());
    }

    public int getScreenBkgColor() {
        int dflt = context.getResources().getColor(R.color.screen_bkg_color);
        return prefs.getInt(SCREEN_BKG_COLOR, dflt);
    }

    public boolean hasNotifCardBkgColor() {
        // Lets callers tell a color the user chose from the resource default, which
        // getNotifCardBkgColor returns without any sign.
        return prefs.contains(NOTIF_CARD_BKG_COLOR);
    }

    public int getNotifCardBkgColor() {
        int dflt = context.getResources().getColor(R.color.notif_card_bkg_color);
        return prefs.getInt(NOTIF_CARD_BKG_COLOR, dflt);
    }

    public boolean hasNotifCardTextColor() {
        return prefs.contains(NOTIF_CARD_TEXT_COLOR);
    }

    public int getNotifCardTextColor() {
        // Falls back to the constant Color.BLACK rather than to a resource value.
        return prefs.getInt(NOTIF_CARD_TEXT_COLOR, Color.BLACK);
    }

    public int getAppTextColor() {
        int dflt = context.getResources().getColor(R.color.app_text_color);
        return prefs.getInt(APP_TEXT_COLOR, dflt);
    }

    public boolean isHourOfDayTime() {
        boolean dflt = context.getResources().getBoolean(R.bool.hour_of_day_time);
        return prefs.getBoolean(HOUR_OF_DAY_TIME, dflt);
    }

    public boolean isHistoryShowOngoing() {
        boolean dflt = context.getResources().getBoolean(R.bool.history_show_ongoing);
        return prefs.getBoolean(HISTORY_SHOW_ONGOING, dflt);
    }

    public boolean isRecentShowOngoing() {
        boolean dflt = context.getResources().getBoolean(R.bool.recent_show_ongoing);
        return prefs.getBoolean(RECENT_SHOW_ONGOING, dflt);
    }

    public boolean hasSnoozeDefaultDuration() {
        return prefs.contains(SNOOZE_DEFAULT_DURATION);
    }

    public void setSnoozeDefaultDuration(int duration) {
        prefs.edit().putInt(SNOOZE_DEFAULT_DURATION, duration).apply();
        notifyPrefChanged(SNOOZE_DEFAULT_DURATION, duration);
    }

    public List<SnoozeOption> getSnoozeOptions() {
        String snoozeOptionsJson = prefs.getString(SNOOZE_OPTIONS, null);
        List<SnoozeOption> snoozeOptions;
        // A missing or empty string gives six default options: AT_TIME (9, 0) and (17, 30), then
        // FROM_NOW 10, 30, 60 and 120. The defaults are built on each call and never saved.
        if (TextUtils.isEmpty(snoozeOptionsJson)) {
            snoozeOptions = new ArrayList<SnoozeOption>();
            snoozeOptions.add(new SnoozeOption(SnoozeOption.Anchor.AT_TIME, 9, 0));
            snoozeOptions.add(new SnoozeOption(SnoozeOption.Anchor.AT_TIME, 17, 30));
            snoozeOptions.add(new SnoozeOption(SnoozeOption.Anchor.FROM_NOW, 10));
            snoozeOptions.add(new SnoozeOption(SnoozeOption.Anchor.FROM_NOW, 30));
            snoozeOptions.add(new SnoozeOption(SnoozeOption.Anchor.FROM_NOW, 60));
            snoozeOptions.add(new SnoozeOption(SnoozeOption.Anchor.FROM_NOW, 2*60));
        } else {
            final TypeReference<List<SnoozeOption>> typeRef = new TypeReference<List<SnoozeOption>>() {};
            snoozeOptions = org.solveto.lib.spam.util.JsonUtils.fromBase64(snoozeOptionsJson, typeRef);
            // A stored string that fails to decode gives an empty list, not the defaults.
            if (snoozeOptions == null) {
                snoozeOptions = new ArrayList<SnoozeOption>();
            }
        }
        return snoozeOptions;
    }

    public void setSnoozeOptions(List<SnoozeOption> snoozeOptions) {
        String snoozeOptionsJson = org.solveto.lib.spam.util.JsonUtils.toBase64(snoozeOptions);
        prefs.edit().putString(SNOOZE_OPTIONS, snoozeOptionsJson).apply();
        // The event carries the encoded string, not the list.
        notifyPrefChanged(SNOOZE_OPTIONS, snoozeOptionsJson);
    }

    public List<SnoozeOption> getSnoozeQuickSelect() {
        String snoozeQuickSelectJson = prefs.getString(SNOOZE_QUICK_SELECT, null);
        List<SnoozeOption> quickSelect = null;
        if (!TextUtils.isEmpty(snoozeQuickSelectJson)) {
            final TypeReference<List<SnoozeOption>> typeRef = new TypeReference<List<SnoozeOption>>() {};
            quickSelect = org.solveto.lib.spam.util.JsonUtils.fromBase64(snoozeQuickSelectJson, typeRef);
        }
        // Both a missing value and a failed decode fall back to two defaults: FROM_NOW 10 and
        // FROM_NOW 30.
        if (quickSelect == null) {
            quickSelect = new ArrayList<SnoozeOption>();
            quickSelect.add(new SnoozeOption(SnoozeOption.Anchor.FROM_NOW, 10));
            quickSelect.add(new SnoozeOption(SnoozeOption.Anchor.FROM_NOW, 30));
        }
        return quickSelect;
    }

    public void setSnoozeQuickSelect(List<SnoozeOption> newValue) {
        List<SnoozeOption> toSet = new ArrayList<SnoozeOption>();
        // Only the first two options are stored. For example, with three options the first two are
        // saved, yet both events below carry all three.
        if (newValue.size() > 2) {
            toSet.add(newValue.get(0));
            toSet.add(newValue.get(1));
        } else {
            toSet.addAll(newValue);
        }
        String setJson = org.solveto.lib.spam.util.JsonUtils.toBase64(toSet);
        prefs.edit().putString(SNOOZE_QUICK_SELECT, setJson).apply();
        // This event is posted on the calling thread, while the PrefChangedEvent after it goes
        // through notifyPrefChanged's main-thread path.
        org.solveto.lib.spam.manager.bus.EventBus.getInstance().post(new SnoozeQuickSelectChanged(newValue));
        notifyPrefChanged(SNOOZE_QUICK_SELECT, new ArrayList(newValue));
    }

    public boolean isLegacyBitmapsMigrated() {
        return prefs.getBoolean(LEGACY_BITMAPS_MIGRATED, false);
    }

    public void setLegacyBitmapsMigrated(boolean migrated) {
        prefs.edit().putBoolean(LEGACY_BITMAPS_MIGRATED, migrated).apply();
        notifyPrefChanged(LEGACY_BITMAPS_MIGRATED, migrated);
    }


    public enum VersionChange {
        FIRST_INSTALL,
        UPGRADE,
        NO_CHANGE
    }

    /**
     * Stores the current version before returning, so the result covers only the change since the
     * previous call. A stored -1 gives FIRST_INSTALL; stored 5 with current 7 gives UPGRADE; an
     * equal or lower current version gives NO_CHANGE. A second call after an upgrade returns
     * NO_CHANGE.
     */
    public VersionChange getVersionChange() {
        int appVersionOld = getStoredAppVersion();
        int appVersionDiff = getCurrentAppVersion() - appVersionOld;
        saveAppVersion();
        return appVersionOld == -1 ? VersionChange.FIRST_INSTALL :
                appVersionDiff > 0 ? VersionChange.UPGRADE : VersionChange.NO_CHANGE;
    }

    protected int getStoredAppVersion() {
        return prefs.getInt(APP_VERSION, -1);
    }

    protected void saveAppVersion() {
        int appVersion = getCurrentAppVersion();
        // Written without notifyPrefChanged, so no PrefChangedEvent follows.
        prefs.edit().putInt(APP_VERSION, appVersion).apply();
    }

    protected int getCurrentAppVersion() {
        String pkgName = context.getPackageName();
        int appVersion;
        try {
            appVersion = context.getPackageManager().getPackageInfo(pkgName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // -1 is the same value getStoredAppVersion uses for "never stored", so a failed lookup
            // here makes the next getVersionChange report FIRST_INSTALL again.
            appVersion = -1;
        }
        return appVersion;
    }

    public int getTutorialShown() {
        return prefs.getInt(TUTORIAL_SHOWN, 0);
    }

    public void setTutorialShown(int shown) {
        prefs.edit().putInt(TUTORIAL_SHOWN, shown).apply();
        notifyPrefChanged(TUTORIAL_SHOWN, shown);
    }


    public boolean isSnoozeAdvTutShown() {
        return prefs.getBoolean(SNOOZE_ADV_TUT_SHOWN, false);
    }

    public void setSnoozeAdvTutShown(boolean shown) {
        prefs.edit().putBoolean(SNOOZE_ADV_TUT_SHOWN, shown).apply();
        notifyPrefChanged(SNOOZE_ADV_TUT_SHOWN, shown);
    }

    public long getLastReminderShownTime(String reminder) {
        // For example, reminder "a" reads the key "last_reminder_shown_timea"; a missing key gives
        // 0.
        return prefs.getLong(LAST_REMINDER_SHOWN_TIME + reminder, 0);
    }

    public void setLastReminderShownTime(String reminder, long time) {
        String key = LAST_REMINDER_SHOWN_TIME + reminder;
        prefs.edit().putLong(key, time).apply();
        // The event key is the combined key, not LAST_REMINDER_SHOWN_TIME alone.
        notifyPrefChanged(key, time);
    }


    private SharedPreferences loadPreferences() {
        return this.context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    protected void notifyPrefChanged(final String key, final Object value) {
        // On the main thread the event is posted at once. From any other thread it is queued to
        // the main looper, so subscribers see it after this method has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            org.solveto.lib.spam.manager.bus.EventBus.getInstance().post(new PrefChangedEvent(key, value));
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    org.solveto.lib.spam.manager.bus.EventBus.getInstance().post(new PrefChangedEvent(key, value));
                }
            });
        }
    }
}
