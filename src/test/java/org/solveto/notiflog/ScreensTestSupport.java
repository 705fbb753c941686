package org.solveto.notiflog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.solveto.lib.spam.manager.bus.EventBus;
import org.solveto.notif.AppResources;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notiflog.service.NotifLogNotifService;

/**
 * Shared steps of the screens tests: a fresh app process, the listener service with access granted
 * and bound, and real StatusBarNotifications posted to it.
 */
public final class ScreensTestSupport {

    /** The singletons of the app; Robolectric keeps static state from one test to the next. */
    private static final String[] SINGLETONS = {
            "org.solveto.notif.manager.NotifManager",
            "org.solveto.notif.manager.Settings2",
            "org.solveto.notif.manager.SnoozeManager",
            "org.solveto.notif.manager.IgnoredAppManager",
            "org.solveto.notif.manager.WhitelistManager",
            "org.solveto.notif.manager.RateLimiter",
            "org.solveto.notif.manager.NotificationCache",
            "org.solveto.notif.manager.PrefManager",
            "org.solveto.lib.spam.manager.prefs.PrefsManager",
            "org.solveto.lib.spam.manager.sound.SoundManager",
            "org.solveto.lib.spam.manager.app.AppContextHolder",
            "org.solveto.notiflog.NotifLogReminders",
            "org.solveto.notiflog.NotifLogAds",
            "org.solveto.notiflog.analytics.GA",
    };

    private ScreensTestSupport() {}

    /**
     * Makes the test start as a new process would: no singleton of an earlier test, nothing left on
     * the bus, then NLApplication.onCreate again on the application Robolectric made for this test.
     */
    public static NLApplication freshApp() throws Exception {
        Field handlers = com.squareup.otto.Bus.class.getDeclaredField("handlersByType");
        handlers.setAccessible(true);
        ((Map<?, ?>) handlers.get(EventBus.getInstance())).clear();
        Field producers = com.squareup.otto.Bus.class.getDeclaredField("producersByType");
        producers.setAccessible(true);
        ((Map<?, ?>) producers.get(EventBus.getInstance())).clear();

        for (String name : SINGLETONS) {
            Class<?> cls;
            try {
                cls = Class.forName(name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            for (Field f : cls.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && f.getType() == cls) {
                    f.setAccessible(true);
                    Object old = f.get(null);
                    if (old instanceof NotifManager) {
                        Field worker = NotifManager.class.getDeclaredField("workerThread");
                        worker.setAccessible(true);
                        ((HandlerThread) worker.get(old)).quitSafely();
                        ((HandlerThread) worker.get(old)).join(2000);
                        Field store = NotifManager.class.getDeclaredField("notifStore");
                        store.setAccessible(true);
                        ((android.database.sqlite.SQLiteOpenHelper) store.get(old)).close();
                    }
                    f.set(null, null);
                }
            }
        }
        ShadowNotificationListenerService.reset();

        NLApplication app = (NLApplication) RuntimeEnvironment.getApplication();
        app.onCreate();
        waitFor(() -> NotifManager.getInstance(app).isInitialized());
        return app;
    }

    /** Turns notification access on for NotifLogNotifService, as the system settings screen does. */
    public static void grantListenerAccess(Context context) {
        ComponentName cn = new ComponentName(context, NotifLogNotifService.class);
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                cn.flattenToString());
    }

    /**
     * Creates the listener service and lets the app's own "mybind" binds reach its LocalBinder.
     */
    public static NotifLogNotifService startListener(Context context) {
        NotifLogNotifService service = Robolectric.buildService(NotifLogNotifService.class).create().get();
        Intent bind = NotifLogNotifService.createBindIntent(context);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(context, NotifLogNotifService.class), service.onBind(bind));
        return service;
    }

    public static StatusBarNotification sbn(Context context, String pkg, int id, String tag, String title,
                                            long postTime) {
        Notification n = new Notification.Builder(context, "default")
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title)
                .setContentText(title + " text")
                .setWhen(postTime)
                .build();
        return new StatusBarNotification(pkg, pkg, id, tag, Process.myUid(), 0, n,
                UserHandle.getUserHandleForUid(Process.myUid()), null, postTime);
    }

    /** Posts a notification to the listener and waits until the history holds it. */
    public static void post(NotifLogNotifService service, StatusBarNotification sbn) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final int before = NotifManager.getInstance(context).getNotifs(NotifManager.NotifBucket.HISTORY).size();
        service.onNotificationPosted(sbn);
        waitFor(() -> NotifManager.getInstance(context).getNotifs(NotifManager.NotifBucket.HISTORY).size() > before);
    }

    /** Runs the main looper and waits for the worker threads until the condition holds (5 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 5 s");
            }
            Thread.sleep(10);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a row of the app's database table holds this value, read straight from the file. */
    public static boolean dbHas(Context context, String db, String table, String value) {
        android.database.sqlite.SQLiteDatabase d = android.database.sqlite.SQLiteDatabase.openDatabase(
                context.getDatabasePath(db).getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        try (android.database.Cursor c = d.rawQuery("SELECT * FROM " + table, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    if (value.equals(c.getString(i))) {
                        return true;
                    }
                }
            }
            return false;
        } finally {
            d.close();
        }
    }

    /** Measures and lays out a list the way a screen of 1080x3000 px would. */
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

    /** Records the listener's snoozeNotification calls, which Robolectric does not shadow. */
    @Implements(android.service.notification.NotificationListenerService.class)
    public static class SnoozeRecordingListenerShadow extends ShadowNotificationListenerService {
        public static final java.util.Map<String, Long> snoozed = new java.util.LinkedHashMap<>();

        @Implementation
        protected void snoozeNotification(String key, long durationMs) {
            snoozed.put(key, durationMs);
        }
    }
}
