/*
 * Caches three kinds of per-notification data, each keyed by the model id as a string: built
 * Notification objects, their actions, and their content PendingIntents. getNotification returns a
 * cached Notification or rebuilds one. A rebuild loads the model's images through NotifManager,
 * builds with whatever actions cacheActions stored, clears the images and caches the result.
 * getNotificationAsync does the same build on a pool thread and delivers the result on the main
 * thread. The action and content-intent maps are sized from the max-history setting and are
 * recreated at the new size when that setting changes.
 */
package org.solveto.notif.manager;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.LruCache;

import com.squareup.otto.Subscribe;

import org.solveto.lib.spam.model.NotifModel;

public class NotificationCache {

    private static NotificationCache instance;

    /**
     * Creates the shared instance on the first call; on later calls the context argument is
     * ignored.
     */
    public static NotificationCache getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationCache(context);
        }
        return instance;
    }

    /**
     * Content intents per model id, with capacity maxCount.
     */
    org.solveto.lib.spam.util.LruMap<String, PendingIntent> contentIntents;
    /**
     * Built notifications per model id. LruCache counts each entry as size 1 by default, so at
     * most 21 are kept.
     */
    LruCache<String, Notification> notifications;

    int maxCount;
    /**
     * Only one of these two maps is created, chosen by SDK level in the constructor; the other
     * stays null. Every use in this class branches on the same SDK check.
     */
    org.solveto.lib.spam.util.LruMap<String, NotificationCompat.Action[]> compatActionsCache;
    org.solveto.lib.spam.util.LruMap<String, Notification.Action[]> actionsCache;
    Context context;

    public NotificationCache(Context context) {
        this.context = context;
        // Read once here; later changes arrive through onPrefChanged.
        this.maxCount = Settings2.getInstance(this.context).getMaxHistoryNotifCount();
        this.notifications = new LruCache<String, Notification>(21);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.actionsCache = new org.solveto.lib.spam.util.LruMap<String, Notification.Action[]>(maxCount);
        } else {
            this.compatActionsCache = new org.solveto.lib.spam.util.LruMap<String, NotificationCompat.Action[]>(maxCount);
        }
        this.contentIntents = new org.solveto.lib.spam.util.LruMap<String, PendingIntent>(maxCount);
        // The bus registration always happens on the main thread: directly when already there,
        // otherwise through a task posted to a main-looper Handler. In the second case
        // onPrefChanged receives no events until that task runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            org.solveto.lib.spam.manager.bus.EventBus.getInstance().register(this);
        } else {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    org.solveto.lib.spam.manager.bus.EventBus.getInstance().register(NotificationCache.this);
                }
            });
        }
    }

    /**
     * Returns the cached notification for the model, or null if none is cached.
     */
    public Notification getCachedNotification(NotifModel notifModel) {
        String key = keyFor(notifModel);
        return notifications.get(key);
    }

    public void cacheNotification(NotifModel notifModel, Notification notification) {
        String key = keyFor(notifModel);
        notifications.put(key, notification);
    }

    public Notification getNotification(Context context, NotifModel notifModel) {
        return getNotification(context, notifModel, false);
    }

    /**
     * On a cache miss, or when ignoreCache is true, the model's images are loaded from the store
     * and the notification is rebuilt with the cached actions (null if none were cached). The
     * result replaces any cached entry.
     */
    public Notification getNotification(Context context, NotifModel notifModel, boolean ignoreCache) {
        Notification notification;
        // With ignoreCache true the cache is skipped and the notification is rebuilt even when an
        // entry exists.
        if (!ignoreCache) {
            notification = getCachedNotification(notifModel);
            if (notification != null) return notification;
        }

        NotifManager notifManager = NotifManager.getInstance(context);
        // The images must be loaded into the model before buildNotification uses it.
        notifManager.loadBitmaps(notifModel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notification = notifModel.buildNotification(context, getActions(notifModel));
        } else {
            notification = notifModel.buildNotification(context, getCompatActions(notifModel));
        }
        // clearBitmaps runs only after the build has used the model.
        notifModel.getNotif().clearBitmaps();
        cacheNotification(notifModel, notification);
        return notification;
    }

    public void getNotificationAsync(final Context context, final NotifModel notifModel, Callback2<Notification> callback) {
        getNotificationAsync(context, notifModel, false, callback);
    }

    /**
     * On a cache hit the callback runs on the calling thread before this method returns. On a miss
     * it runs later, on the main thread, from onPostExecute.
     */
    public void getNotificationAsync(final Context context, final NotifModel notifModel, boolean ignoreCache, final Callback2<Notification> callback) {
        Notification notification;
        if (!ignoreCache) {
            notification = getCachedNotification(notifModel);
            if (notification != null) {
                callback.accept(notification);
                return;
            }
        }

        final NotifManager notifManager = NotifManager.getInstance(context);
        AsyncTask<Void, Void, Notification> asyncTask = new AsyncTask<Void, Void, Notification>() {
            // Runs on a pool thread: loads the images, builds with the actions cached for the SDK
            // level, then clears the images.
            protected Notification buildInBackground(Void ... voids) {
                notifManager.loadBitmaps(notifModel);
                Notification notification;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Notification.Action[] actions = getActions(notifModel);
                    notification = notifModel.buildNotification(context, actions);
                } else {
                    NotificationCompat.Action[] actions = getCompatActions(notifModel);
                    notification = notifModel.buildNotification(context, actions);
                }
                notifModel.getNotif().clearBitmaps();
                return notification;
            }

            // Called from onPostExecute on the main thread, so both the cache write and the
            // callback happen there, after the build has finished.
            protected void deliverResult(Notification notification) {
                cacheNotification(notifModel, notification);
                callback.accept(notification);
            }

            @Override
            protected Notification doInBackground(Void[] params) {
                return buildInBackground(params);
            }

            @Override
            protected void onPostExecute(Notification notification) {
                deliverResult(notification);
            }
        };
        // THREAD_POOL_EXECUTOR lets several builds run in parallel instead of queuing on
        // AsyncTask's serial default executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public Notification.Action[] getActions(NotifModel notifModel) {
        String key = keyFor(notifModel);
        return actionsCache.get(key);
    }

    public NotificationCompat.Action[] getCompatActions(NotifModel notifModel) {
        String key = keyFor(notifModel);
        return compatActionsCache.get(key);
    }

    /**
     * Stores the posted notification's actions under the model's key. If the notification has no
     * actions, nothing is stored and any earlier entry for that key stays. Below API M, each
     * action is read through NotificationCompat.getAction into a new array.
     */
    public void cacheActions(NotifModel notifModel, StatusBarNotification statusBarNotif) {
        String key = keyFor(notifModel);
        Notification notification = statusBarNotif.getNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (notification.actions != null && notification.actions.length != 0) {
                actionsCache.put(key, notification.actions);
            }
        } else {
            int actionCount = NotificationCompat.getActionCount(notification);
            if (actionCount != 0) {
                NotificationCompat.Action[] actionsArray = new NotificationCompat.Action[actionCount];
                for (int i = 0; i < actionCount; i++) {
                    actionsArray[i] = NotificationCompat.getAction(notification, i);
                }
                compatActionsCache.put(key, actionsArray);
            }
        }
    }

    public PendingIntent getContentIntent(NotifModel notifModel) {
        String key = keyFor(notifModel);
        return contentIntents.get(key);
    }

    public void cacheContentIntent(NotifModel notifModel, StatusBarNotification statusBarNotif) {
        String key = keyFor(notifModel);
        Notification notif = statusBarNotif.getNotification();
        // The content intent is stored as it is, even when the notification has none.
        contentIntents.put(key, notif.contentIntent);
    }

    @Subscribe
    public void onPrefChanged(Settings2.PrefChangedEvent event) {
        // Only the max-history key is handled here; events for any other key are ignored.
        if (Settings2.MAX_HISTORY_NOTIF_COUNT.equals(event.key)) {
            int maxCount = (Integer) event.value;
            this.maxCount = maxCount;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Each per-model map is recreated with the new capacity and filled from the old
                // map with putAll. The notifications LruCache keeps its fixed size of 21.
                org.solveto.lib.spam.util.LruMap<String, Notification.Action[]> cache = new org.solveto.lib.spam.util.LruMap<String, Notification.Action[]>(maxCount);
                cache.putAll(actionsCache);
                actionsCache = cache;
            } else {
                org.solveto.lib.spam.util.LruMap<String, NotificationCompat.Action[]> cache = new org.solveto.lib.spam.util.LruMap<String, NotificationCompat.Action[]>(maxCount);
                cache.putAll(compatActionsCache);
                compatActionsCache = cache;
            }
            org.solveto.lib.spam.util.LruMap<String, PendingIntent> cache = new org.solveto.lib.spam.util.LruMap<String, PendingIntent>(maxCount);
            cache.putAll(contentIntents);
            contentIntents = cache;
        }
    }

    private String keyFor(NotifModel notifModel) {
        // Every cache uses this key, so all data stored for one model id is found under the same
        // string; for example, id 42 gives key "42".
        return String.valueOf(notifModel.getId());
    }
}
