/*
 * Runs the floating notification window as a foreground service built on StatusBarService. The
 * static startWindow and stopWindow send start and stop commands for this class. showOverlay and
 * hideOverlay are called through the superclass: they lazily inflate a minimized view and a full
 * history view, and a StatusBarController adds or removes them through the window manager. The
 * first showOverlay in a process also installs a default uncaught-exception handler that tears the
 * overlay down before the process dies. Static flags shared by all instances stop that handler
 * from being installed twice or run twice.
 */
package org.solveto.notiflog.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import org.solveto.notif.service.StatusBarService;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notif.ui.StatusBarController;
import org.solveto.notif.ui.StatusBarMinimized;
import org.solveto.notiflog.NLMainActivity;
import org.solveto.notiflog.R;
import org.solveto.notiflog.ui.NLStatusBarFull;
import org.solveto.notiflog.utils.NotifLogUtils;

public class NLStatusBarWindowService extends StatusBarService {

    public static void startWindow(Context context) {
        sendStartCommand(context, NLStatusBarWindowService.class);
    }

    public static void stopWindow(Context context) {
        sendStopCommand(context, NLStatusBarWindowService.class);
    }

    protected StatusBarMinimized minimizedView;
    protected NLStatusBarFull fullView;

    protected StatusBarController statusBarController;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Builds the ongoing, minimum-priority notification on the floatie channel that keeps this
     * service in the foreground; tapping it opens the main activity with the settings argument.
     */
    @Override
    protected Notification createNotification() {
        NotificationCompat.Builder builder
                = new NotificationCompat.Builder(this, "floatie");
        builder.setPriority(Notification.PRIORITY_MIN);

        String contentTitle =  getString(R.string.status_bar_window_service_foreground_notification_title, NotifLogUtils.getAppName(this));
        String contentText = getString(R.string.status_bar_window_service_foreground_notification_description);

        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setOngoing(true);
        builder.setShowWhen(false);
        builder.setSmallIcon(R.drawable.ic_stat_action_settings);
        builder.setColor(NotifLogUtils.getPrimaryDarkColor(this));
        Drawable icon = getResources().getDrawable(R.mipmap.ic_launcher);
        // The launcher icon becomes the large icon only when it resolves to a BitmapDrawable;
        // other drawable types, such as adaptive icons, leave it unset.
        if (icon instanceof BitmapDrawable) {
            Bitmap largeIcon = ((BitmapDrawable) icon).getBitmap();
            builder.setLargeIcon(largeIcon);
        }

        Intent intent = NLMainActivity.createIntent(this, "settings");
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        builder.setContentIntent(pendingIntent);

        return builder.build();
    }

    /**
     * Process-wide; set once the handler is installed so that later service instances skip
     * installing it.
     */
    static boolean crashHandlerInstalled = false;
    /**
     * Set by the first crash so that a nested or concurrent crash on another thread returns at
     * once instead of running teardown twice; volatile so every thread sees it.
     */
    static volatile boolean crashing = false;

    @Override
    protected void showOverlay() {
        installCrashHandler();

        inflateViews();

        statusBarController.showWindows();
    }

    /**
     * Each piece is created only while it is null, so repeated show calls reuse the same views and
     * controller. The views are inflated through AppTheme so theme attributes resolve from a
     * service context.
     */
    protected void inflateViews() {
        if (minimizedView == null) {
            minimizedView = (StatusBarMinimized) LayoutInflater.from(new ContextThemeWrapper(this, R.style.AppTheme))
                    .inflate(R.layout.window_minimized, null);
        }
        if (fullView == null) {
            fullView = (NLStatusBarFull) LayoutInflater.from(new ContextThemeWrapper(this, R.style.AppTheme))
                    .inflate(R.layout.window_full, null);
            fullView.setNotifShowType(NotifManager.NotifBucket.HISTORY);
        }
        if (statusBarController == null) {
            // Needs both views already inflated, which the two blocks above guarantee.
            statusBarController = new StatusBarController(windowManager, minimizedView, fullView);
        }
    }

    @Override
    protected void hideOverlay() {
        // Guarded because hideOverlay can run before any showOverlay, for example from the crash
        // handler.
        if (statusBarController != null) {
            statusBarController.hideWindows();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        minimizedView = null;
        fullView = null;
        // The windows are hidden before onIdle and the reference is then cleared, so no window
        // stays attached once the service is gone.
        if (statusBarController != null) {
            statusBarController.hideWindows();
            statusBarController.onIdle();
            statusBarController = null;
        }
    }

    public void installCrashHandler() {
        // The current default handler is captured so the new one can pass the crash on to it.
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!crashHandlerInstalled) {
            crashHandlerInstalled = true;
            Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(previousHandler));
        }
    }

    private class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        Thread.UncaughtExceptionHandler previousHandler;

        public MyUncaughtExceptionHandler(Thread.UncaughtExceptionHandler previousHandler) {
            this.previousHandler = previousHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            if (crashing) {
                return;
            }
            crashing = true;
            stopSelf();
            hideOverlay();
            // remove the overlay, hand the crash on to the handler wrapped, then kill the process
            // and exit
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
            throwable.printStackTrace();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

}
