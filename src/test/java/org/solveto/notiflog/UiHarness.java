package org.solveto.notiflog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.solveto.lib.spam.manager.bus.EventBus;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notiflog.service.NotifLogNotifService;

/**
 * What the Ui tests share: a fresh process state per test, the app's start as Android does it
 * (the launcher from the manifest), the host's part of a notification listener, and waiting for
 * the app's worker thread.
 */
final class UiHarness {

    static final String[] SINGLETONS = {
            "org.solveto.notif.manager.NotifManager", "org.solveto.notif.manager.Settings2",
            "org.solveto.notif.manager.SnoozeManager", "org.solveto.notif.manager.NotificationCache",
            "org.solveto.notif.manager.IgnoredAppManager", "org.solveto.notif.manager.RateLimiter",
            "org.solveto.notif.manager.WhitelistManager", "org.solveto.notif.manager.PrefManager",
            "org.solveto.notiflog.NotifLogReminders", "org.solveto.notiflog.NotifLogAds",
            "org.solveto.notiflog.analytics.GA", "org.solveto.notiflog.ui.NLStatusBarFull",
            "org.solveto.notif.service.StatusBarService", "org.solveto.notif.util.NotifUtils"};

    /** Robolectric keeps one class loader for many tests: start each from a fresh process state. */
    static void freshProcess() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> c = Class.forName(name);
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()
                        && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                } else if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() == boolean.class) {
                    f.setAccessible(true);
                    f.setBoolean(null, false);
                }
            }
        }
        clearBus();
    }

    /**
     * A (re)start of the app's process: static state goes, files stay, and NLApplication.onCreate
     * runs again. Tests call it first, because Robolectric runs onCreate before a test's
     * set-up, with the state the previous test left.
     */
    static void restartProcess() throws Exception {
        // The old process's worker finishes what it has (it may be opening notif.db) and ends.
        Looper old = workerLooper();
        shadowOf(old).idle();
        old.quitSafely();
        freshProcess();
        NLApplication app = new NLApplication();
        java.lang.reflect.Method attach = android.content.ContextWrapper.class.getDeclaredMethod("attachBaseContext", android.content.Context.class);
        attach.setAccessible(true);
        attach.invoke(app, app().getBaseContext());
        app.onCreate();
    }

    static void clearBus() throws Exception {
        for (String name : new String[]{"handlersByType", "producersByType"}) {
            Field f = com.squareup.otto.Bus.class.getDeclaredField(name);
            f.setAccessible(true);
            ((Map<?, ?>) f.get(EventBus.getInstance())).clear();
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants notification access as the system settings screen does. */
    static void grantAccess() {
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                app().getPackageName() + "/" + NotifLogNotifService.class.getName());
    }

    /** The host's part of a listener: create it, let the app's binds reach it, connect it. */
    static NotifLogNotifService startListener() {
        NotifLogNotifService service = Robolectric.buildService(NotifLogNotifService.class).create().get();
        Intent bind = NotifLogNotifService.createBindIntent(app());
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app(), NotifLogNotifService.class), service.onBind(bind));
        service.onListenerConnected();
        return service;
    }

    /** The launcher, resolved from the manifest's MAIN/LAUNCHER filter, created and resumed. */
    @SuppressWarnings("unchecked")
    static ActivityController<NLMainActivity> launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
        String name = found.get(0).activityInfo.name;
        main.setClassName(app().getPackageName(), name);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(name), main).setup();
        settle();
        return (ActivityController<NLMainActivity>) c;
    }

    /** A notification from another app, as the system hands it to a listener. */
    static StatusBarNotification sbn(String pkg, int id, String title, String text, long postTime, PendingIntent contentIntent) {
        Notification n = new Notification.Builder(app(), "default")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setWhen(postTime)
                .build();
        return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), Process.myPid(), 0, n,
                Process.myUserHandle(), postTime);
    }

    /** Runs the main looper and the app's worker until both are quiet. */
    static void settle() {
        Looper worker = workerLooper();
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (worker != null) shadowOf(worker).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            settle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    static Looper workerLooper() {
        try {
            Field f = NotifManager.class.getDeclaredField("workerHandler");
            f.setAccessible(true);
            return ((Handler) f.get(NotifManager.getInstance(app()))).getLooper();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recyclerview);
    }

    /** The texts each card shows, top to bottom. */
    static List<String> cardTexts(Activity activity) {
        RecyclerView rv = list(activity);
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            collectText(rv.getChildAt(i), sb);
            cards.add(sb.toString());
        }
        return cards;
    }

    static void collectText(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && !(v instanceof android.widget.Button)) {
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectText(g.getChildAt(i), sb);
        }
    }

    /** notif.db's HISTORY rows as "package:pin", in the store's display order (rank). */
    static List<String> historyRows() {
        List<String> rows = new ArrayList<>();
        java.io.File file = app().getDatabasePath("notif.db");
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                file.getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        try (android.database.Cursor c = db.rawQuery(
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

    static org.solveto.notif.ui.adapter.NotifRvAdapter adapter(Activity activity) {
        return (org.solveto.notif.ui.adapter.NotifRvAdapter) list(activity).getAdapter();
    }

    static RecyclerView.ViewHolder holder(Activity activity, int section, int index) {
        RecyclerView rv = list(activity);
        int flat = adapter(activity).getFlatPosition(section, index);
        rv.scrollToPosition(flat);
        settle();
        return rv.findViewHolderForAdapterPosition(flat);
    }

    /** Index in section 1 (the unpinned list) of the package's model, or -1. */
    static int indexOf(Activity activity, String pkg) {
        List<org.solveto.lib.spam.model.NotifModel> items = adapter(activity).ensureCache().getItems();
        for (int i = 0; i < items.size(); i++) {
            if (pkg.equals(items.get(i).getPackageName())) return i;
        }
        return -1;
    }

    /** Index in section 0 (the pinned list) of the package's model, or -1. */
    static int pinnedIndexOf(Activity activity, String pkg) {
        List<android.support.v4.util.Pair<org.solveto.lib.spam.model.NotifModel, NotifManager.NotifBucket>> items = adapter(activity).rebuildIndex().getItems();
        for (int i = 0; i < items.size(); i++) {
            if (pkg.equals(items.get(i).first.getPackageName())) return i;
        }
        return -1;
    }

    /** A finger on the list: down at (x, y) in the list's coordinates, then moves, then up. */
    static void drag(RecyclerView rv, float x, float y, float toX, float toY, int steps) {
        long t = android.os.SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        settle();
        for (int i = 1; i <= steps; i++) {
            float fx = x + (toX - x) * i / steps;
            float fy = y + (toY - y) * i / steps;
            rv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40L * i, android.view.MotionEvent.ACTION_MOVE, fx, fy, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
        rv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40L * steps + 10, android.view.MotionEvent.ACTION_UP, toX, toY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
    }

    static void swipeRight(Activity activity, RecyclerView.ViewHolder holder) {
        RecyclerView rv = list(activity);
        View v = holder.itemView;
        float y = v.getTop() + v.getHeight() / 2f;
        drag(rv, v.getLeft() + 20, y, v.getLeft() + v.getWidth() * 0.9f, y, 10);
    }

    static void swipeLeft(Activity activity, RecyclerView.ViewHolder holder) {
        RecyclerView rv = list(activity);
        View v = holder.itemView;
        float y = v.getTop() + v.getHeight() / 2f;
        drag(rv, v.getRight() - 20, y, v.getLeft() + v.getWidth() * 0.1f, y, 10);
    }

    static android.support.design.widget.Snackbar.SnackbarLayout snackbar(Activity activity) {
        return find(activity.getWindow().getDecorView(), android.support.design.widget.Snackbar.SnackbarLayout.class);
    }

    static <T extends View> T find(View v, Class<T> type) {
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

    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v != null) collectText(v, sb);
        return sb.toString();
    }

    /** Index in section 0 (the pinned list) of this app's tutorial item with the tag, or -1. */
    static int tutorialIndexOf(Activity activity, String tag) {
        List<android.support.v4.util.Pair<org.solveto.lib.spam.model.NotifModel, NotifManager.NotifBucket>> items = adapter(activity).rebuildIndex().getItems();
        for (int i = 0; i < items.size(); i++) {
            if (tag.equals(items.get(i).first.getTag())) return i;
        }
        return -1;
    }

    static void tapPinned(Activity activity, int index) {
        holder(activity, 0, index).itemView.findViewById(R.id.card_view).performClick();
        settle();
    }
}
