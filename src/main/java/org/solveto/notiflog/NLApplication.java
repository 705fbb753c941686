/*
 * Prepares the app at startup. On Android O and later it creates two notification channels, a
 * default one and a low-importance one, then initializes NotifManager. It then registers the
 * Application on the event bus. When a SnoozeEntry event arrives, it asks NotifLogUtils to build a
 * notification for that entry's model and posts the result through NotificationManagerCompat.
 */
package org.solveto.notiflog;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;

import com.squareup.otto.Subscribe;

import org.solveto.lib.spam.manager.bus.EventBus;
import org.solveto.lib.spam.model.NotifModel;
import org.solveto.notif.manager.Callback2;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notif.manager.SnoozeManager;
import org.solveto.notiflog.utils.NotifLogUtils;

public class NLApplication extends Application {
	@Override
    public void onCreate() {
        super.onCreate();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26 on; on older devices notifications are posted without
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("default", "Default", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            // This channel is low importance, shows no launcher badge, and keeps its notifications
            // hidden on the lock screen.
            channel = new NotificationChannel("floatie", "Floatie Service", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(channel);
        }

        NotifManager.getInstance(this).init();
        // The Application lives as long as the process, so this subscription is never removed.
        EventBus.getInstance().register(this);
    }

	@Subscribe
	public void onShowSnoozeNotifFailedEvent(final SnoozeManager.SnoozeEntry event) {
		final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
		NotifModel model = event.pair.second;
		final String tag = model.getTag();
		final int notificationId = model.getNotificationId();
		// The tag and id are copied into finals before the call so the callback can still use them
		// whenever the notification is ready.
		NotifLogUtils.getSnoozedNotification(this, model, new Callback2<Notification>(){
			@Override
			public void accept(final Notification notif) {
				// Uses the model's tag and notification id as the notification tag and id, so reposting
				// with the same pair replaces the earlier notification.
				notificationManager.notify(tag, notificationId, notif);
			}
		});
	}

}
