package org.solveto.notiflog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.solveto.lib.spam.manager.bus.EventBus;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notif.ui.StatusBarMinimized;
import org.solveto.notiflog.service.NLStatusBarWindowService;
import org.solveto.notiflog.service.NotifLogNotifService;
import org.solveto.notiflog.ui.NLStatusBarFull;

/**
 * Shared steps of the Window/Widget/Settings tests: waiting for NotifManager's worker, delivering
 * notifications through the listener service, reading the overlay windows, and clearing the
 * app's singletons between tests (Robolectric keeps static state for the whole run).
 */
public abstract class WindowTestSupport {

    @Before
    public void setUpApp() {
        hockeyAppIdAsString();
        installSender();
    }

    /** The app the test notifications come from, installed so their views can be inflated. */
    static void installSender() {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "com.example.sender";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Its resources are read from this app's package.
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = context().getApplicationInfo().sourceDir;
        info.applicationInfo.setCodePath(info.applicationInfo.sourceDir);
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    @After
    public void resetApp() {
        resetStatics();
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and NotifManager's worker until both are idle. */
    static void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            HandlerThread worker = (HandlerThread) field(NotifManager.getInstance(context()), "workerThread");
            final CountDownLatch latch = new CountDownLatch(1);
            new Handler(worker.getLooper()).post(latch::countDown);
            try {
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets animations and delayed posts run for the given time. */
    static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /** Runs the loopers until the condition holds (background builds included), up to 5 s. */
    static boolean waitFor(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) return true;
            runFor(20);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return condition.getAsBoolean();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the window service with the intent startWindow sends, and lets it show. */
    static ServiceController<NLStatusBarWindowService> startWindowService() {
        ShadowSettings.setCanDrawOverlays(true);
        NLStatusBarWindowService.startWindow(context());
        Intent start = shadowOf(app()).getNextStartedService();
        ServiceController<NLStatusBarWindowService> controller =
                Robolectric.buildService(NLStatusBarWindowService.class, start).create().startCommand(0, 1);
        runFor(1000);
        return controller;
    }

    /** Starts the window and opens the full sheet by dragging the strip down. */
    static NLStatusBarFull openFullSheet() {
        startWindowService();
        dragDown(window(StatusBarMinimized.class), 600);
        return window(NLStatusBarFull.class);
    }

    /** True when a visible TextView under root (in a visible subtree) shows text containing the string. */
    static boolean showsText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().contains(text)) {
            return true;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static void dumpTexts(View root, StringBuilder out) {
        if (root instanceof android.widget.TextView) out.append('[').append(((android.widget.TextView) root).getText()).append(']');
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) dumpTexts(group.getChildAt(i), out);
        }
    }

    static void touch(View view, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger drag on the strip: down, a few moves, up. */
    static void dragDown(View strip, float toY) {
        touch(strip, MotionEvent.ACTION_DOWN, 10, 5);
        runFor(500);
        for (int i = 1; i <= 4; i++) {
            touch(strip, MotionEvent.ACTION_MOVE, 10, 5 + toY * i / 4);
            runFor(20);
        }
        touch(strip, MotionEvent.ACTION_UP, 10, 5 + toY);
        runFor(500);
    }

    /** Delivers a notification to the app's listener service as Android would. */
    static StatusBarNotification post(NotifLogNotifService service, int id, String title, android.app.PendingIntent contentIntent) {
        Context context = context();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default")
                .setSmallIcon(R.drawable.ic_list_48px)
                .setContentTitle(title)
                .setContentText(title + " text");
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        Notification notification = builder.build();
        StatusBarNotification sbn = new StatusBarNotification("com.example.sender", "com.example.sender", id, null,
                Process.myUid(), Process.myPid(), 0, notification, Process.myUserHandle(), System.currentTimeMillis() + id);
        service.onNotificationPosted(sbn);
        settle();
        return sbn;
    }

    static NotifLogNotifService listener() {
        return Robolectric.buildService(NotifLogNotifService.class).create().get();
    }

    static List<View> windows() {
        WindowManager wm = (WindowManager) context().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T window(Class<T> type) {
        for (View v : windows()) {
            if (type.isInstance(v)) return (T) v;
        }
        return null;
    }

    static Object field(Object target, String name) {
        try {
            Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(target instanceof Class ? null : target);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
            throw new NoSuchFieldException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void setStatic(String className, String name, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(className + "." + name, e);
        }
    }

    /**
     * The manifest's HockeyApp id is all digits, which the package parser stores as an Integer, so
     * Util.getAppIdentifier finds no string and CrashManager.register throws. Until the manifest
     * carries a non-numeric id, the test package gets a string one; it does nothing once fixed.
     */
    static void hockeyAppIdAsString() {
        Context context = context();
        android.os.Bundle metaData = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
        Object id = metaData.get("net.hockeyapp.android.appIdentifier");
        if (!(id instanceof String)) {
            metaData.putString("net.hockeyapp.android.appIdentifier", "0123456789abcdef0123456789abcdef");
        }
    }

    /** Drops the app's singletons and bus registrations so the next test starts like a new process. */
    static void resetStatics() {
        String[] singletons = {
                "org.solveto.notif.manager.Settings2", "org.solveto.notif.manager.NotifManager",
                "org.solveto.notif.manager.NotificationCache", "org.solveto.notif.manager.SnoozeManager",
                "org.solveto.notif.manager.IgnoredAppManager", "org.solveto.notif.manager.RateLimiter",
                "org.solveto.notiflog.NotifLogReminders", "org.solveto.notiflog.NotifLogAds",
                "org.solveto.notiflog.analytics.GA",
        };
        for (String s : singletons) {
            setStatic(s, "instance", null);
        }
        setStatic("org.solveto.notif.manager.WhitelistManager", "sInstance", null);
        setStatic("org.solveto.notiflog.NotifLogAppWidget", "dataListener", null);
        setStatic("org.solveto.notif.service.StatusBarService", "running", false);
        setStatic("org.solveto.notiflog.ui.NLStatusBarFull", "tutorialShown", false);
        setStatic("org.solveto.notiflog.ui.NLStatusBarFull", "tutorial2Ready", false);
        for (String name : new String[]{"handlersByType", "producersByType"}) {
            ((Map<?, ?>) field(EventBus.getInstance(), name)).clear();
        }
        // The window service wraps the default handler with one that ends the process.
        setStatic("org.solveto.notiflog.service.NLStatusBarWindowService", "crashHandlerInstalled", false);
        setStatic("net.hockeyapp.android.CrashManager", "identifier", null);
        Thread.setDefaultUncaughtExceptionHandler(DEFAULT_HANDLER);
    }

    static final Thread.UncaughtExceptionHandler DEFAULT_HANDLER = Thread.getDefaultUncaughtExceptionHandler();
}
