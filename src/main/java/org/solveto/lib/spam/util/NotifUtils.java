/*
 * Posts, cancels and inspects status bar notifications for this app through
 * NotificationManagerCompat, and cancels other apps' notifications through a
 * NotificationListenerService. Each show and cancel pair uses the same fixed tag and id. As a
 * result, a show call replaces the earlier notification of that kind and the matching cancel
 * removes it. Per-app notifications instead use the package name as tag with one shared id. The
 * other helpers read notification flags, extras and identity, group NotifModel items by package,
 * and check or open the notification listener access setting.
 */
package org.solveto.lib.spam.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.DrawableRes;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solveto.lib.spam.model.NotifModel;

public class NotifUtils {

    /**
     * Marks the tag of every notification reposted by showSnoozedNotif, so a reposted tag can be
     * told apart from the tag it came from.
     */
    public static final String SNOOZED_NOTIF_TAG_PREFIX = "sno_";
    /**
     * One id is shared by all per-app notifications. The system keys a posted notification by tag
     * and id together, so the package-name tag gives each app its own slot.
     */
    public static final int NOTIF_ID_GROUPED_BY_APP = 1;
    public static final int NOTIF_ID_FOCUS = 9000;
    public static final int NOTIF_ID_MANAGE = 9001;
    public static final int NOTIF_ID_SPAM = 9002;

    private static final String EXTRA_WEARABLE_EXTENSIONS = "android.wearable.EXTENSIONS";


    /**
     * Each tag is paired with the id of the same kind above, and show and cancel must use the same
     * pair to act on the same notification.
     */
    public static final String NOTIF_TAG_FOCUS_NOTIF = "focus_notif_tag";
    public static final String NOTIF_TAG_SPAM_NOTIF = "spam_notif_tag";
    public static final String NOTIF_TAG_MANAGE_NOTIF = "manage_notif_tag";

    public static String getNotifTagGroupedByApp(String packageName) {
        return packageName;
    }

    public static String getNotifTagFocus() {
        return NOTIF_TAG_FOCUS_NOTIF;
    }

    public static void showNotifForGroupedByApp(Context context, String packageName, Notification notif) {
        NotificationManagerCompat osNotifMgr = NotificationManagerCompat.from(context);
        osNotifMgr.notify(getNotifTagGroupedByApp(packageName), NOTIF_ID_GROUPED_BY_APP, notif);
    }

    public static void showNotifForFocusInPeriod(Context context, Notification notif) {
        NotificationManagerCompat osNotifMgr = NotificationManagerCompat.from(context);
        osNotifMgr.notify(getNotifTagFocus(), NOTIF_ID_FOCUS, notif);
    }

    /**
     * Uses the same tag and id as showNotifForFocusInPeriod, so the end notification replaces the
     * in-period one in place rather than adding a second.
     */
    public static void showNotifForFocusEnd(Context context, Notification notif) {
        NotificationManagerCompat osNotifMgr = NotificationManagerCompat.from(context);
        osNotifMgr.notify(getNotifTagFocus(), NOTIF_ID_FOCUS, notif);
    }

    public static void showSpamNotif(Context context, Notification notif) {
        NotificationManagerCompat osNotifMgr = NotificationManagerCompat.from(context);
        osNotifMgr.notify(NOTIF_TAG_SPAM_NOTIF, NOTIF_ID_SPAM, notif);
    }

    public static void showManageNotif(Context context, Notification notif) {
        NotificationManagerCompat osNotifMgr = NotificationManagerCompat.from(context);
        osNotifMgr.notify(NOTIF_TAG_MANAGE_NOTIF, NOTIF_ID_MANAGE, notif);
    }

    /**
     * Reposts a notification under this app with its original id and a tag that carries the snooze
     * prefix.
     */
    public static void showSnoozedNotif(Context context, StatusBarNotification sbn) {
        NotificationManagerCompat osNotifMgr = NotificationManagerCompat.from(context);
        Notification notification = sbn.getNotification();
        String packageName = sbn.getPackageName();
        String tag = sbn.getTag();

        // For this app's own notifications the prefix is added at most once: a null or empty tag
        // becomes "sno_", "a" becomes "sno_a", and "sno_a" stays as it is.
        if (context.getPackageName().equals(packageName)) {
            if (TextUtils.isEmpty(tag)) {
                tag = SNOOZED_NOTIF_TAG_PREFIX;
            } else {
                if (!tag.startsWith(SNOOZED_NOTIF_TAG_PREFIX)) {
                    tag = SNOOZED_NOTIF_TAG_PREFIX + tag;
                }
            }
        } else {
            // Tags from other packages are prefixed whether or not they already start with the
            // prefix, so "sno_a" becomes "sno_sno_a".
            if (!TextUtils.isEmpty(tag)) {
                tag = SNOOZED_NOTIF_TAG_PREFIX + tag;
            } else {
                tag = SNOOZED_NOTIF_TAG_PREFIX;
            }
        }
        // Because the id is kept, two snoozed notifications whose id and final tag match replace
        // each other.
        osNotifMgr.notify(tag, sbn.getId(), notification);
    }

    public static void setNotificationSmallIcon(Notification notif, @DrawableRes int iconResId) {
        // Only API levels up to M get the icon field written; on later levels the call leaves the
        // notification unchanged.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            notif.icon = iconResId;
        }
    }


    public static void cancelNotifForGroupedByApp(Context context, String packageName) {
        NotificationManagerCompat osNotifMgr = NotificationManagerCompat.from(context);
        osNotifMgr.cancel(getNotifTagGroupedByApp(packageName), NOTIF_ID_GROUPED_BY_APP);
    }

    public static void cancelNotifForFocus(Context context) {
        NotificationManagerCompat osNotifMgr = NotificationManagerCompat.from(context);
        osNotifMgr.cancel(getNotifTagFocus(), NOTIF_ID_FOCUS);
    }

    /**
     * Removes every notification this app posted, including per-app, focus, spam, manage and
     * snoozed ones.
     */
    public static void cancelNotifAll(Context context) {
        NotificationManagerCompat osNotifMgr = NotificationManagerCompat.from(context);
        osNotifMgr.cancelAll();
    }

    public static void cancelSpamNotif(Context context) {
        NotificationManagerCompat osNotifMgr = NotificationManagerCompat.from(context);
        osNotifMgr.cancel(NOTIF_TAG_SPAM_NOTIF, NOTIF_ID_SPAM);
    }

    public static void cancelManageNotif(Context context) {
        NotificationManagerCompat osNotifMgr = NotificationManagerCompat.from(context);
        osNotifMgr.cancel(NOTIF_TAG_MANAGE_NOTIF, NOTIF_ID_MANAGE);
    }


    /**
     * Clearable only when neither flag bit is set; for example, a notification with
     * FLAG_ONGOING_EVENT alone gives false.
     */
    public static boolean isClearable(Notification notif) {
        return !isOngoing(notif) && !isNoClear(notif);
    }

    public static boolean isOngoing(Notification notif) {
        return 0 != (notif.flags & Notification.FLAG_ONGOING_EVENT);
    }

    public static boolean isNoClear(Notification notif) {
        return 0 != (notif.flags & Notification.FLAG_NO_CLEAR);
    }

    /**
     * Two notifications count as the same when package, id and tag match; TextUtils.equals treats
     * two null tags as equal. Other fields, such as post time, are not compared.
     */
    public static boolean isEqual(StatusBarNotification sbn1, StatusBarNotification sbn2) {
        boolean eqPkg = TextUtils.equals(sbn1.getPackageName(), sbn2.getPackageName());
        boolean eqId = (sbn1.getId() == sbn2.getId());
        boolean eqTag = TextUtils.equals(sbn1.getTag(), sbn2.getTag());
        boolean ret = eqPkg && eqId && eqTag;
        return ret;
    }

    /**
     * Each package name maps to its models in the iteration order of data. The map's key order is
     * that of a HashMap, so it is unspecified. An empty collection gives an empty map.
     */
    public static Map<String, List<NotifModel>> groupByApp(Collection<NotifModel> data) {
        Map<String, List<NotifModel>> ret = new HashMap<>();
        for (NotifModel model : data) {
            String packageName = model.getPackageName();
            List<NotifModel> notifModels = ret.get(packageName);
            if (null == notifModels) {
                notifModels = new ArrayList<>();
                ret.put(packageName, notifModels);
            }
            notifModels.add(model);
        }
        return ret;
    }

    /**
     * A null service makes this a no-op. Otherwise it picks key-based cancellation on API 21 and
     * above, and package, tag and id cancellation below that.
     */
    public static void cancelNotification(StatusBarNotification sbn, NotificationListenerService service) {
        if (null != service) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                cancelNotificationLollipop(sbn, service);
            } else {
                cancelNotificationLegacy(sbn, service);
            }
        }
    }

    public static void cancelAllNotifications(NotificationListenerService service) {
        if (null != service) {
            service.cancelAllNotifications();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void cancelNotificationLollipop(StatusBarNotification sbn, NotificationListenerService service) {
        String key = sbn.getKey(); //getKey needs api 21
        service.cancelNotification(key);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static void cancelNotificationLegacy(StatusBarNotification sbn, NotificationListenerService service) {
        // Older levels identify the target by package, tag and id, the same triple that isEqual
        // compares.
        service.cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
    }

    /**
     * Checks whether the given listener service is listed in the enabled notification listeners.
     */
    public static boolean isNotificationAccessEnabled(Context context, Class notifServiceClazz) {
        String packageName = context.getPackageName();
        String serviceName = notifServiceClazz.getName();

        // Builds the flattened component name; package "p" and class "q.Svc" give "p/q.Svc".
        StringBuilder componentNameSb = new StringBuilder(packageName);
        componentNameSb.append("/");
        componentNameSb.append(serviceName);
        String listenerPath = componentNameSb.toString();

        String listeners = Settings.Secure.getString(
                context.getContentResolver(), "enabled_notification_listeners");
        // A substring match against the setting's raw text; a missing setting reads as null and
        // yields false.
        boolean ret = (listeners != null && listeners.contains(listenerPath));
        return ret;
    }

    public static Intent getNotificationAccessSettingsActivityIntent() {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        // FLAG_ACTIVITY_NO_HISTORY keeps the settings screen out of the back stack once the user
        // leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        return intent;
    }

    public static void startNotificationAccessSettingsActivity(Context context) {
        Intent intent = NotifUtils.getNotificationAccessSettingsActivityIntent();
        context.startActivity(intent);
    }


    public static boolean isMediaNotification(StatusBarNotification sbn) {
        Notification entry = sbn.getNotification();
        boolean isMedia = false;

        // Only levels above LOLLIPOP are checked, so on LOLLIPOP and below the result is always
        // false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // Either sign is enough: the transport category or a media session token in the
            // extras.
            isMedia |= Notification.CATEGORY_TRANSPORT.equals(entry.category);
            isMedia |= entry.extras.containsKey(Notification.EXTRA_MEDIA_SESSION);
        }

        return isMedia;
    }

    public static boolean isWearableNotification(StatusBarNotification sbn) {
        Notification notif = sbn.getNotification();
        boolean wearableNotification = false;

        // Levels above KITKAT look for the wearable extensions bundle in the extras; earlier
        // levels report false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            wearableNotification = notif.extras.containsKey(EXTRA_WEARABLE_EXTENSIONS);
        }

        return wearableNotification;
    }
}
