package org.solveto.notif.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.solveto.lib.spam.manager.bus.EventBus;

/**
 * Shared helpers for the Data*Test classes. The app keeps its managers in static singletons and
 * Robolectric reuses one class loader for all tests, so after each test the singletons are
 * dropped (and taken off the bus) for the next test's NLApplication to build afresh.
 */
public abstract class DataTestSupport {

    private static final String[] SINGLETONS = {
            "org.solveto.notif.manager.NotifManager",
            "org.solveto.notif.manager.Settings2",
            "org.solveto.notif.manager.IgnoredAppManager",
            "org.solveto.notif.manager.NotificationCache",
            "org.solveto.notif.manager.RateLimiter",
            "org.solveto.notif.manager.SnoozeManager",
            "org.solveto.notif.manager.WhitelistManager",
            "org.solveto.notif.manager.PrefManager",
            "org.solveto.lib.spam.manager.sound.SoundManager",
            "org.solveto.notiflog.NotifLogReminders",
            "org.solveto.notiflog.analytics.GA",
    };

    @After
    public void dropSingletons() throws Exception {
        unregisterQuietly(RuntimeEnvironment.getApplication());
        for (String name : SINGLETONS) {
            Class<?> c = Class.forName(name);
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && f.getType() == c) {
                    f.setAccessible(true);
                    Object old = f.get(null);
                    if (old != null) {
                        unregisterQuietly(old);
                        if (old instanceof NotifManager) {
                            ((NotifManager) old).workerThread.quit();
                        }
                    }
                    f.set(null, null);
                }
            }
        }
    }

    private static void unregisterQuietly(Object o) {
        try {
            EventBus.getInstance().unregister(o);
        } catch (IllegalArgumentException notRegistered) {
        }
    }

    /**
     * As after a process restart: the manager singleton is dropped and built again the way
     * NLApplication builds it, and its history is loaded from notif.db.
     */
    protected static NotifManager restartNotifManager() {
        NotifManager old = NotifManager.getInstance(RuntimeEnvironment.getApplication());
        settle(old);
        unregisterQuietly(old);
        old.workerThread.quit();
        try {
            Field f = NotifManager.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        NotifManager fresh = NotifManager.getInstance(RuntimeEnvironment.getApplication());
        fresh.init();
        settle(fresh);
        return fresh;
    }

    /** Runs what is queued on the manager's worker thread, then what it posted to the main thread. */
    protected static void settle(NotifManager manager) {
        shadowOf(manager.workerThread.getLooper()).idle();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected static StatusBarNotification sbn(String pkg, int id, Notification notification, long postTime) {
        return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, notification,
                Process.myUserHandle(), null, postTime);
    }

    protected static Notification.Builder builder(String title, String text) {
        return new Notification.Builder(RuntimeEnvironment.getApplication(), "default")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text);
    }
}
