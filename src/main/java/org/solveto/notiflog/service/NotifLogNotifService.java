/*
 * Listens for system notifications and records them through NotifManager into the log. onCreate
 * fetches the shared managers and sets the flags that decide which buckets recordNotif fills. With
 * RECENT and post off and remove on, each posted notification goes to HISTORY, with its actions
 * and content intent cached. When the listener connects, the notifications already showing are
 * recorded as a backlog. Removals are passed to the manager, and the event bus delivers clear
 * events while the service lives.
 */
package org.solveto.notiflog.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.squareup.otto.Subscribe;

import java.util.Arrays;

import org.solveto.lib.spam.listener.NotificationFilterService;
import org.solveto.lib.spam.manager.bus.EventBus;
import org.solveto.lib.spam.model.NotifModel;
import org.solveto.lib.spam.util.Comparators;
import org.solveto.lib.spam.util.NotificationUtils;
import org.solveto.notif.manager.Callback2;
import org.solveto.notif.manager.IgnoredAppManager;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notif.manager.NotificationCache;
import org.solveto.notif.manager.Settings2;
import org.solveto.notiflog.NotifLogAppWidget;
import org.solveto.notiflog.utils.ExceptionUtils;

public class NotifLogNotifService extends NotificationFilterService {

    /**
     * Explicit intent with a custom action that the list views use to bind to this service.
     */
    public static Intent createBindIntent(Context context) {
        Intent intent = new Intent(context, NotifLogNotifService.class);
        intent.setAction("mybind");
        return intent;
    }

    NotifManager notifManager;
    Settings2 settingsManager;
    IgnoredAppManager ignoreManager;

    @Override
    public void onCreate() {
        super.onCreate();

        notifManager = NotifManager.getInstance(this);
        settingsManager = Settings2.getInstance(this);
        ignoreManager = IgnoredAppManager.getInstance(this);

        // With these values recordNotif writes to HISTORY only, and handleRemoved and the clear
        // handler only notify the manager, unless the flags change later.
        setEnabled(false);
        setRemoveEnabled(true);
        setPostEnabled(false);

        NotifLogAppWidget.registerDataListener(this);
        // Registered here and unregistered in onDestroy, so clear events reach this object only
        // while the service exists.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onListenerReady() {
        // getActiveNotifications throws SecurityException when the listener is not connected; the
        // exception is reported and nothing is recorded.
        try {
            StatusBarNotification[] prevNotifs = getActiveNotifications();
            if (prevNotifs != null) {
                // Sorted with the post-time comparator so the backlog is recorded in posting
                // order.
                Arrays.sort(prevNotifs, new Comparators.PostTimeComparator());
                for (StatusBarNotification n : prevNotifs) {
                    recordNotif(n);
                }
            }
        } catch (SecurityException e) {
            ExceptionUtils.reportException(e);
        }
    }

    @Override
    protected boolean isSpam(StatusBarNotification sbn) {
        try {
            Notification notification = sbn.getNotification();
            // A notification with no custom content views, and from API 23 no large icon, is
            // treated as a stripped copy of the one the system holds.
            boolean trimmed = notification.contentView == null
                    && notification.bigContentView == null
                    && notification.headsUpContentView == null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                trimmed = trimmed && notification.getLargeIcon() == null;
            }

            if (trimmed) {
                // likely trimmed, so grab full version
                Log.d("NotifService", "handleNotificationPosted notif was likely trimmed");
                StatusBarNotification[] prevNotifs = getActiveNotifications();
                if (prevNotifs != null) {
                    // The first active notification that matches replaces the posted one; if none
                    // matches, the trimmed one is recorded as it is.
                    for (StatusBarNotification prevNotif : prevNotifs) {
                        if (NotificationUtils.isSameNotification(sbn, prevNotif)) {
                            Log.d("NotifService", "handleNotificationPosted found full notif from trimmed");
                            sbn = prevNotif;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionUtils.reportException(e);
        }

        recordNotif(sbn);
        return true;
    }

    protected void recordNotif(StatusBarNotification sbn) {
        // skip ignored apps
        if (ignoreManager.isIgnored(sbn.getPackageName())) {
            return;
        }

        notifManager.onNotificationPosted(sbn);

        Log.d("NotifService", "doHandleNotification " + sbn.getPackageName());

        final NotificationCache cache = NotificationCache.getInstance(this);

        if (getEnabled()) {
            notifManager.addNotif(sbn, NotifManager.NotifBucket.RECENT, this);
        }

        if (getRemoveEnabled()) {
            final StatusBarNotification notification = sbn;
            // The callback gets the model the manager built, so actions and content intent are
            // cached under that model.
            notifManager.addNotifAndNotify(sbn, NotifManager.NotifBucket.HISTORY, this, new Callback2<NotifModel>() {
                @Override
                public void accept(NotifModel notifModel) {
                    cache.cacheActions(notifModel, notification);
                    cache.cacheContentIntent(notifModel, notification);
                }
            });
        }

        if (getPostEnabled()) {
            notifManager.insertRecent(sbn, this);
        }
    }


    @Override
    protected boolean handleRemoved(StatusBarNotification sbn) {
        // The manager always hears about the removal; the RECENT copy is removed only while
        // enabled.
        notifManager.onNotificationRemoved(sbn);

        if (getEnabled()) {
            notifManager.removeRecent(sbn, this);
        }
        return true;
    }


    @Subscribe
    public void onBNotifDataChangedEvent(NotifManager.NotifChangeEvent event) {
        switch (event.type) {
            case CLEAR: {
                if (getEnabled()) {
                    if (event.bucket == NotifManager.NotifBucket.RECENT) {
                        cancelAllNotifications();
                    }
                }
            }
        }
    }
}
