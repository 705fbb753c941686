package org.solveto.lib.spam.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import org.solveto.lib.spam.model.NotifModel;
import org.solveto.lib.spam.model.PersistNotifBase;

public class NotificationUtils {

  public static void setLegacyIcon(Notification notification, int iconInt) {
    int sdkInt = Build.VERSION.SDK_INT;
    // The legacy icon field is only written below API 23. From 23 on the notification is left as
    // it is.
    if (sdkInt < Build.VERSION_CODES.M) {
      notification.icon = iconInt;
    }
  }

  /**
   * get isOngoing status
   * 
   * @return if ongoing
   */
  public static boolean isOngoing(StatusBarNotification sbn) {
    Notification notification = sbn.getNotification();
    return isOngoing(notification);
  }

  /**
   * get isOngoing status
   * 
   * @return if ongoing
   */
  public static boolean isOngoing(Notification notification) {
    boolean isOngoing = (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0;
    return isOngoing;
  }

  /**
   * Is this the GroupSummary notification?
   */
  @TargetApi(20)
  public static boolean isGroupSummary(Notification notification) {
    return NotificationCompat.isGroupSummary(notification);
  }

  /**
   * Is this the GroupSummary status bar notification?
   */
  @TargetApi(20)
  public static boolean isGroupSummary(StatusBarNotification sbn) {
    return isGroupSummary(sbn.getNotification());
  }

  /**
   * Same notification: package, id, tag, post time and key match.
   */
  public static boolean isSameNotification(StatusBarNotification sbn, StatusBarNotification sbn2) {
    boolean result = true;
    // Every field must match, and any single mismatch gives false.
    boolean sameCaller = TextUtils.equals(sbn.getPackageName(), sbn2.getPackageName());
    result &= sameCaller;

    boolean sameId = sbn.getId() == sbn2.getId();
    result &= sameId;

    boolean sameTag = TextUtils.equals(sbn.getTag(), sbn2.getTag());
    result &= sameTag;

    // Post time is part of the match, so reposting with the same id and tag counts as a different
    // notification.
    boolean samePostTime = sbn.getPostTime() == sbn2.getPostTime();
    result &= samePostTime;

    boolean sameKey = true;
    int sdkInt = Build.VERSION.SDK_INT;
    // Keys exist only from API 21. Below that the key check always counts as a match.
    if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
      sameKey = TextUtils.equals(sbn.getKey(), sbn2.getKey());
    }
    result &= sameKey;
    return result;
  }

  /**
   * Does the status bar notification carry the model's identification (package, id, tag, key)?
   */
  public static boolean matchesModel(StatusBarNotification sbn, NotifModel model) {
    boolean result = true;
    boolean sameCaller = TextUtils.equals(sbn.getPackageName(), model.getPackageName());
    result &= sameCaller;

    // The notification id is compared with the model's getNotificationId and the key with getKey.
    // Post time is not compared here.
    boolean sameId = sbn.getId() == model.getNotificationId();
    result &= sameId;

    boolean sameTag = TextUtils.equals(sbn.getTag(), model.getTag());
    result &= sameTag;

    boolean sameKey = true;
    int sdkInt = Build.VERSION.SDK_INT;
    if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
      sameKey = TextUtils.equals(sbn.getKey(), model.getKey());
    }
    result &= sameKey;
    return result;
  }

  /**
   * Do both models share package, id, tag and key?
   * 
   * @return is same model
   */
  public static boolean isSameModel(NotifModel model, NotifModel other) {
    boolean result = true;
    boolean sameCaller = TextUtils.equals(model.getPackageName(), other.getPackageName());
    result &= sameCaller;

    boolean sameId = model.getNotificationId() == other.getNotificationId();
    result &= sameId;

    boolean sameTag = TextUtils.equals(model.getTag(), other.getTag());
    result &= sameTag;

    boolean sameKey = true;
    int sdkInt = Build.VERSION.SDK_INT;
    if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
      sameKey = TextUtils.equals(model.getKey(), other.getKey());
    }
    result &= sameKey;
    return result;
  }

  /**
   * Does the model's key equal the given one?
   */
  @TargetApi(21)
  public static boolean hasKey(NotifModel model, String key) {
    // TextUtils.equals treats two nulls as equal, so a null model key matches a null key.
    boolean result = TextUtils.equals(model.getKey(), key);
    return result;
  }

  /**
   * check kind
   */
  public static boolean isSameKind(NotifModel model, NotifModel other) {
    boolean result = true;
    // Only getId is compared, so models from different packages with the same id count as the same
    // kind.
    boolean sameId = model.getId() == other.getId();
    result &= sameId;
    return result;
  }

  /**
   * Cancels the notification described by this model.
   */
  public static void cancelModel(NotifModel model, NotificationListenerService listener) {
    if (listener != null) {
      int sdkInt = Build.VERSION.SDK_INT;
      // From API 21 the model's getKey is used as the key. Earlier versions cancel by
      // package, tag and getNotificationId. A null listener does nothing.
      if (sdkInt > Build.VERSION_CODES.KITKAT_WATCH) {
        cancelByKey(model, listener);
      } else {
        cancelByTag(model, listener);
      }
    }
  }

  public static void cancelAll(NotificationListenerService listener) {
    if (listener != null) {
      listener.cancelAllNotifications();
    }
  }

  @TargetApi(21)
  private static void cancelByKey(NotifModel model, NotificationListenerService listener) {
    String key = model.getKey();
    listener.cancelNotification(key);
  }

  @TargetApi(18)
  private static void cancelByTag(NotifModel model, NotificationListenerService listener) {
    String pkgName = model.getPackageName();
    String tag = model.getTag();
    int notificationId = model.getNotificationId();
    // The legacy call takes package, tag and notification id.
    listener.cancelNotification(pkgName, tag, notificationId);
  }

  /**
   * Whether the given listener service is enabled in the notification access settings.
   */
  public static boolean isListenerEnabled(Context context, Class<?> serviceClass) {
    String pkgName = context.getPackageName();
    String className = serviceClass.getName();
    // Built as "package/ClassName", e.g. "a.b/a.b.Svc". It is matched by substring against the
    // setting's colon-separated list.
    String fullName = new StringBuilder(pkgName).append("/").append(className).toString();
    final String flat = Settings.Secure.getString(context.getContentResolver(),
        "enabled_notification_listeners");
    // No setting or an empty one means disabled.
    boolean condition = !TextUtils.isEmpty(flat) && flat.contains(fullName);
    return condition;
  }

  public static Intent listenerSettingsIntent() {
    Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
    // Keeps the settings screen out of the back stack once the user leaves it.
    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    return intent;
  }

  public static void openListenerSettings(Context context) {
    Intent intent = listenerSettingsIntent();
    ActivityLauncher.launch(context, intent);
  }

  @TargetApi(26)
  public static Intent appNotificationSettingsIntent() {
    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    // Selects whose notification settings open, here the fixed package "android".
    intent.putExtra(Settings.EXTRA_APP_PACKAGE, "android");
    return intent;
  }

  /**
   * Is the persisted notification a transport (media) one?
   */
  public static boolean isPersistedTransport(NotifModel item) {
    boolean result = false;
    int sdkInt = Build.VERSION.SDK_INT;
    // Always false on API 21 and below. From 22 on it is true for the transport category or a
    // media session, and getNotif must be non-null.
    if (sdkInt > Build.VERSION_CODES.LOLLIPOP) {
      PersistNotifBase notif = item.getNotif();
      result |= NotificationCompat.CATEGORY_TRANSPORT.equals(notif.category);
      result |= notif.hasMediaSession;
    }
    return result;
  }

  /**
   * The same extras key is written and read by the three methods below. getOrigPackage returns
   * null when the key is absent.
   */
  public static void setOrigPackage(Notification n, String origPkg) {
    Bundle extras = NotificationCompat.getExtras(n);
    extras.putString("snoozedOrigSbnPkg", origPkg);
  }

  public static boolean hasOrigPackage(Notification n) {
    Bundle extras = NotificationCompat.getExtras(n);
    return extras.containsKey("snoozedOrigSbnPkg");
  }

  public static String getOrigPackage(Notification n) {
    Bundle extras = NotificationCompat.getExtras(n);
    return extras.getString("snoozedOrigSbnPkg");
  }

}
