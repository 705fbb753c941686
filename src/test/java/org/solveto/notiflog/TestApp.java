package org.solveto.notiflog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.design.widget.Snackbar;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import net.hockeyapp.android.CrashManager;
import org.solveto.lib.spam.manager.bus.EventBus;
import org.solveto.lib.spam.model.NotifModel;
import org.solveto.notif.AppResources;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notif.ui.StatusBarMinimized;
import org.solveto.notif.ui.TopSheetBehavior;
import org.solveto.notif.ui.adapter.NotifRvAdapter;
import org.solveto.notiflog.service.NLStatusBarWindowService;
import org.solveto.notiflog.service.NotifLogNotifService;
import org.solveto.notiflog.ui.NLStatusBarFull;

/**
 * The one test harness. Robolectric keeps one class loader for many tests, so the app's static
 * singletons and the Otto bus outlive a test: every test class calls {@link #restart()} first in
 * its @Before. The rest plays the host (notification access, the listener, the launcher, posted
 * notifications, the overlay windows), waits for the app's worker thread and finds what the
 * screens and windows show.
 */
public final class TestApp {

    /**
     * The classes holding the app's static state. restart() nulls their static fields of their own
     * type (the singletons) or of a type nested in them (NotifLogAppWidget's dataListener) and sets
     * their static booleans false; other statics (ints, Strings, finals) keep their values.
     */
    private static final String[] STATIC_STATE = {
            "org.solveto.notif.manager.NotifManager", "org.solveto.notif.manager.Settings2",
            "org.solveto.notif.manager.SnoozeManager", "org.solveto.notif.manager.NotificationCache",
            "org.solveto.notif.manager.IgnoredAppManager", "org.solveto.notif.manager.RateLimiter",
            "org.solveto.notif.manager.WhitelistManager", "org.solveto.notif.manager.PrefManager",
            "org.solveto.lib.spam.manager.spam.SpamManager", "org.solveto.lib.spam.manager.setting.SettingsManager",
            "org.solveto.lib.spam.manager.prefs.PrefsManager", "org.solveto.lib.spam.manager.sound.SoundManager",
            "org.solveto.lib.spam.manager.app.AppContextHolder",
            "org.solveto.notiflog.NotifLogReminders", "org.solveto.notiflog.NotifLogAds",
            "org.solveto.notiflog.NotifLogAppWidget", "org.solveto.notiflog.analytics.GA",
            "org.solveto.notiflog.ui.NLStatusBarFull", "org.solveto.notif.service.StatusBarService",
            "org.solveto.notiflog.service.NLStatusBarWindowService", "org.solveto.notif.util.NotifUtils"};

    /**
     * The handlers the app puts in front of the JVM-wide default uncaught exception handler (the
     * window service's, which ends the process, and HockeyApp's), each with the field holding the
     * one it wraps. Matched by name: every Robolectric sandbox has its own copy of these classes.
     */
    private static final Map<String, String> CRASH_HANDLERS = Map.of(
            "org.solveto.notiflog.service.NLStatusBarWindowService$MyUncaughtExceptionHandler", "previousHandler",
            "net.hockeyapp.android.ExceptionHandler", "mDefaultExceptionHandler");

    private TestApp() {}

    public static NLApplication app() {
        return (NLApplication) RuntimeEnvironment.getApplication();
    }

    // ---- process ----

    /**
     * A (re)start of the app's process: the old NotifManager's worker finishes what it has and
     * ends, its store is closed, the singletons and static flags go, the bus forgets every
     * handler and producer, the host's listener records are reset; files stay. Then
     * NLApplication.onCreate runs again and its NotifManager has loaded notif.db. Call it first in
     * every @Before: Robolectric runs onCreate before a test's set-up, with the state the previous
     * test left.
     */
    public static NLApplication restart() throws Exception {
        NotifManager old = (NotifManager) managerField(null, "instance");
        if (old != null) {
            HandlerThread worker = (HandlerThread) managerField(old, "workerThread");
            shadowOf(worker.getLooper()).idle();
            worker.quitSafely();
            worker.join(2000);
            ((android.database.sqlite.SQLiteOpenHelper) managerField(old, "notifStore")).close();
        }

        for (String name : new String[]{"handlersByType", "producersByType"}) {
            Field f = com.squareup.otto.Bus.class.getDeclaredField(name);
            f.setAccessible(true);
            ((Map<?, ?>) f.get(EventBus.getInstance())).clear();
        }

        for (String name : STATIC_STATE) {
            Class<?> c = Class.forName(name);
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
                if (f.getType() == c || f.getType().getDeclaringClass() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                } else if (f.getType() == boolean.class) {
                    f.setAccessible(true);
                    f.setBoolean(null, false);
                }
            }
        }
        // A new process starts without the old one's crash handlers and HockeyApp registration.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        for (String wrapped; handler != null && (wrapped = CRASH_HANDLERS.get(handler.getClass().getName())) != null; ) {
            handler = ReflectionHelpers.getField(handler, wrapped);
        }
        Thread.setDefaultUncaughtExceptionHandler(handler);
        ReflectionHelpers.setStaticField(CrashManager.class, "identifier", null);
        ShadowNotificationListenerService.reset();
        SnoozeRecordingListenerShadow.snoozed.clear();

        NLApplication app = app();
        app.onCreate();
        waitFor(() -> NotifManager.getInstance(app).isInitialized());
        return app;
    }

    /** A NotifManager field (static when manager is null). */
    private static Object managerField(NotifManager manager, String name) throws ReflectiveOperationException {
        Field f = NotifManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(manager);
    }

    // ---- the host ----

    /** Turns notification access on for NotifLogNotifService, as the system settings screen does. */
    public static void grantAccess() {
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app(), NotifLogNotifService.class).flattenToString());
    }

    /** The host's part of a listener: create it, let the app's "mybind" binds reach it, connect it. */
    public static NotifLogNotifService startListener() {
        NotifLogNotifService service = Robolectric.buildService(NotifLogNotifService.class).create().get();
        Intent bind = NotifLogNotifService.createBindIntent(app());
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app(), NotifLogNotifService.class), service.onBind(bind));
        service.onListenerConnected();
        return service;
    }

    /** The launcher, resolved from the manifest's MAIN/LAUNCHER filter, created and resumed. */
    @SuppressWarnings("unchecked")
    public static ActivityController<NLMainActivity> launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        String name = found.get(0).activityInfo.name;
        main.setClassName(app().getPackageName(), name);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(name), main).setup();
        settle();
        return (ActivityController<NLMainActivity>) c;
    }

    /**
     * The start of the list tests: a fresh process, access granted, the listener up, the launcher
     * open, and on its list a notification from mail (a minute old) and one from chat (now).
     */
    public static NLMainActivity launchWithMailAndChat() throws Exception {
        restart();
        grantAccess();
        NotifLogNotifService service = startListener();
        NLMainActivity activity = launch().get();
        long now = System.currentTimeMillis();
        service.onNotificationPosted(mailNotification(now));
        service.onNotificationPosted(chatNotification(now));
        waitFor(() -> adapter(activity).getModelSection().size() == 2 && indexOf(activity, "com.example.mail") >= 0);
        return activity;
    }

    /** The mail notification of launchWithMailAndChat, posted a minute before now. */
    public static StatusBarNotification mailNotification(long now) {
        return sbn("com.example.mail", 1, "Mail", "You have mail", now - 60000);
    }

    /** The chat notification of launchWithMailAndChat, posted now. */
    public static StatusBarNotification chatNotification(long now) {
        return sbn("com.example.chat", 2, "Chat", "Hello there", now);
    }

    // ---- notifications ----

    public static Notification.Builder builder(String title, String text) {
        return new Notification.Builder(app(), "default")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text);
    }

    /** A notification from another app, as the system hands it to a listener. */
    public static StatusBarNotification sbn(String pkg, int id, String tag, Notification notification, long postTime) {
        return new StatusBarNotification(pkg, pkg, id, tag, Process.myUid(), Process.myPid(), notification,
                Process.myUserHandle(), null, postTime);
    }

    /** The same, with a plain notification of this title and text, shown at postTime. */
    public static StatusBarNotification sbn(String pkg, int id, String title, String text, long postTime) {
        return sbn(pkg, id, null, builder(title, text).setWhen(postTime).build(), postTime);
    }

    /**
     * Posts a notification to the listener, waits until the history holds it, then settles, so the
     * change events the worker posts for the main thread have reached their subscribers.
     */
    public static void post(NotifLogNotifService service, StatusBarNotification sbn) {
        final int before = NotifManager.getInstance(app()).getNotifs(NotifManager.NotifBucket.HISTORY).size();
        service.onNotificationPosted(sbn);
        waitFor(() -> NotifManager.getInstance(app()).getNotifs(NotifManager.NotifBucket.HISTORY).size() > before);
        settle();
    }

    // ---- waiting ----

    /** Runs what the main looper has due, without moving the clock. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and the app's worker until both are quiet. */
    public static void settle() {
        Looper worker = workerLooper();
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(worker).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Lets the main looper's clock run this long (animations, delayed posts), then settles. */
    public static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Settles until the condition holds (50 rounds at most). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            settle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private static Looper workerLooper() {
        try {
            return ((HandlerThread) managerField(NotifManager.getInstance(app()), "workerThread")).getLooper();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // ---- the launcher's list ----

    public static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recyclerview);
    }

    public static NotifRvAdapter adapter(Activity activity) {
        return (NotifRvAdapter) list(activity).getAdapter();
    }

    /** The texts each card shows, top to bottom. */
    public static List<String> cardTexts(Activity activity) {
        RecyclerView rv = list(activity);
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            cards.add(text(rv.getChildAt(i)));
        }
        return cards;
    }

    public static RecyclerView.ViewHolder holder(Activity activity, int section, int index) {
        RecyclerView rv = list(activity);
        int flat = adapter(activity).getFlatPosition(section, index);
        rv.scrollToPosition(flat);
        settle();
        return rv.findViewHolderForAdapterPosition(flat);
    }

    /** Index in section 1 (the unpinned list) of the package's model, or -1. */
    public static int indexOf(Activity activity, String pkg) {
        List<NotifModel> items = adapter(activity).getModelSection().getItems();
        for (int i = 0; i < items.size(); i++) {
            if (pkg.equals(items.get(i).getPackageName())) return i;
        }
        return -1;
    }

    /** Index in section 0 (the pinned list) of the package's model, or -1. */
    public static int pinnedIndexOf(Activity activity, String pkg) {
        List<Pair<NotifModel, NotifManager.NotifBucket>> items = adapter(activity).getPairSection().getItems();
        for (int i = 0; i < items.size(); i++) {
            if (pkg.equals(items.get(i).first.getPackageName())) return i;
        }
        return -1;
    }

    /** Index in section 0 (the pinned list) of this app's tutorial item with the tag, or -1. */
    public static int tutorialIndexOf(Activity activity, String tag) {
        List<Pair<NotifModel, NotifManager.NotifBucket>> items = adapter(activity).getPairSection().getItems();
        for (int i = 0; i < items.size(); i++) {
            if (tag.equals(items.get(i).first.getTag())) return i;
        }
        return -1;
    }

    public static void tapPinned(Activity activity, int index) {
        holder(activity, 0, index).itemView.findViewById(R.id.card_view).performClick();
        settle();
    }

    /** Long-presses the card, then picks the popup's entry. */
    public static void popup(Activity activity, int section, int index, String entry) {
        holder(activity, section, index).itemView.findViewById(R.id.card_view).performLongClick();
        settle();
        PopupWindow window = shadowOf(app()).getLatestPopupWindow();
        ListView list = find(window.getContentView(), ListView.class);
        int pos = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(list.getAdapter().getItem(i))) pos = i;
        }
        assertTrue(entry, pos >= 0);
        list.performItemClick(null, pos, pos);
        settle();
    }

    /** A finger on the view: down at (x, y) in the view's coordinates, then moves, then up. */
    public static void drag(View view, float x, float y, float toX, float toY, int steps) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        settle();
        for (int i = 1; i <= steps; i++) {
            float fx = x + (toX - x) * i / steps;
            float fy = y + (toY - y) * i / steps;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40L * i, MotionEvent.ACTION_MOVE, fx, fy, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40L * steps + 10, MotionEvent.ACTION_UP, toX, toY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
    }

    public static void swipeRight(Activity activity, RecyclerView.ViewHolder holder) {
        View v = holder.itemView;
        float y = v.getTop() + v.getHeight() / 2f;
        drag(list(activity), v.getLeft() + 20, y, v.getLeft() + v.getWidth() * 0.9f, y, 10);
    }

    public static void swipeLeft(Activity activity, RecyclerView.ViewHolder holder) {
        View v = holder.itemView;
        float y = v.getTop() + v.getHeight() / 2f;
        drag(list(activity), v.getRight() - 20, y, v.getLeft() + v.getWidth() * 0.1f, y, 10);
    }

    // ---- views ----

    /** The snackbar the activity shows, or null. */
    public static Snackbar.SnackbarLayout snackbar(Activity activity) {
        return find(activity.getWindow().getDecorView(), Snackbar.SnackbarLayout.class);
    }

    /** The first view of this type in the tree, or null. */
    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The visible texts (buttons left out) of the tree, each followed by '|'. */
    public static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v != null) collectText(v, sb);
        return sb.toString();
    }

    private static void collectText(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && !(v instanceof android.widget.Button)) {
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectText(g.getChildAt(i), sb);
        }
    }

    /** Measures and lays out a view the way a screen of 1080x3000 px would. */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 3000);
    }

    /** Opens the advanced snooze screen as the list's "Snooze" does and lays its options out. */
    public static NLSnoozeAdvancedActivity openAdvancedSnooze(Intent intent) {
        NLSnoozeAdvancedActivity activity = Robolectric.buildActivity(NLSnoozeAdvancedActivity.class, intent)
                .setup().get();
        idle();
        layout(activity.findViewById(AppResources.IdRes.recyclerview));
        return activity;
    }

    /** The option row of the advanced snooze screen showing this label. */
    public static View optionRow(Activity activity, String label) {
        RecyclerView rv = activity.findViewById(AppResources.IdRes.recyclerview);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView text = rv.getChildAt(i).findViewById(org.solveto.notif.R.id.label);
            if (label.contentEquals(text.getText())) {
                return rv.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + label);
    }

    // ---- the floating window ----

    /** Allows overlays, starts the window service with the intent startWindow sends and lets it show. */
    public static ServiceController<NLStatusBarWindowService> startWindowService() {
        ShadowSettings.setCanDrawOverlays(true);
        NLStatusBarWindowService.startWindow(app());
        Intent start = shadowOf(app()).getNextStartedService();
        ServiceController<NLStatusBarWindowService> controller =
                Robolectric.buildService(NLStatusBarWindowService.class, start).create().startCommand(0, 1);
        runFor(1000);
        return controller;
    }

    /** Starts the window and opens the full sheet by dragging the strip down. */
    public static NLStatusBarFull openFullSheet() {
        startWindowService();
        drag(window(StatusBarMinimized.class), 10, 5, 10, 605, 4);
        return window(NLStatusBarFull.class);
    }

    /** The full sheet's top sheet behaviour. */
    public static TopSheetBehavior sheet(NLStatusBarFull full) {
        return TopSheetBehavior.from(full.findViewById(R.id.container));
    }

    /** The views the app has added to the WindowManager. */
    public static List<View> windows() {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** The added window of this type, or null. */
    public static <T extends View> T window(Class<T> type) {
        for (View v : windows()) {
            if (type.isInstance(v)) return type.cast(v);
        }
        return null;
    }

    // ---- the settings screen ----

    /** Opens the settings screen and returns its preference fragment. */
    public static PreferenceFragment openSettings() {
        Activity activity = Robolectric.buildActivity(NLSettingsActivity.class).setup().get();
        settle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps a preference's row in the screen's list, as the user would. */
    public static void tapPreference(PreferenceFragment fragment, String key) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                screen.onItemClick((ListView) fragment.getView().findViewById(android.R.id.list), null, i, i);
                settle();
                return;
            }
        }
        fail("no preference " + key);
    }

    // ---- databases, read straight from the files ----

    /** notif.db's HISTORY rows as "package:pin", in the store's display order (rank). */
    public static List<String> historyRows() {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("notif.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(
                "SELECT sbnId, pin FROM notif WHERE type=0 AND snooze IS NULL ORDER BY rank DESC, time DESC", null)) {
            while (c.moveToNext()) {
                String key = c.getString(0);
                String pkg = key.startsWith(app().getPackageName()) ? app().getPackageName() : key.replaceAll("[0-9].*$", "");
                rows.add(pkg + ":" + c.getInt(1));
            }
        } finally {
            db.close();
        }
        return rows;
    }

    /** Whether a row of the app's database table holds this value. */
    public static boolean dbHas(String dbName, String table, String value) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath(dbName).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT * FROM " + table, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    if (value.equals(c.getString(i))) {
                        return true;
                    }
                }
            }
            return false;
        } finally {
            db.close();
        }
    }

    // ---- shadows ----

    /**
     * Records the listener's snoozeNotification calls, which Robolectric does not shadow. Use with
     * {@code @Config(shadows = TestApp.SnoozeRecordingListenerShadow.class)}; restart() clears it.
     */
    @Implements(NotificationListenerService.class)
    public static class SnoozeRecordingListenerShadow extends ShadowNotificationListenerService {
        public static final Map<String, Long> snoozed = new LinkedHashMap<>();

        @Implementation
        protected void snoozeNotification(String key, long durationMs) {
            snoozed.put(key, durationMs);
        }
    }
}
