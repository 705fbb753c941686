/*
 * Base listener service that receives posted and removed notifications from the system and passes
 * them to subclass hooks: postings go to isSpam, removals are logged and then passed to
 * handleRemoved, and onListenerReady runs when the system connects the listener. Events for this
 * app's own notifications are screened first by isHandled, so only those whose tag starts with
 * "sno_" reach the hooks. A component that binds with the action "mybind" gets this service
 * instance through LocalBinder.
 */
package org.solveto.lib.spam.listener;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

public abstract class NotificationFilterService extends NotificationListenerService {
  protected Handler handler;
  protected boolean cancelOnPost = false;
  LocalBinder binder = null;

  protected boolean enabled = true;
  protected boolean removeEnabled = true;
  protected boolean postEnabled = true;

  @Override
  public void onCreate() {
    super.onCreate();

    // The no-argument Handler attaches to the looper of the thread calling onCreate, which for a
    // service is the main thread.
    handler = new Handler();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Only the "mybind" action gets the local binder, which is created on the first such bind and
    // reused afterwards. Every other intent, including the system's own bind for the listener,
    // goes to the superclass, so the notification callbacks keep arriving.
    if ("mybind".equals(intent.getAction())) {
      if (binder == null) {
        binder = new LocalBinder();
      }
      return binder;
    } else {
      return super.onBind(intent);
    }
  }

  @Override
  public void onListenerConnected() {
    this.onListenerReady();
  }

  @Override
  public void onNotificationPosted(StatusBarNotification sbn) {
    if (sbn != null) {
      final String pkgName = sbn.getPackageName();
      // Notifications from other packages skip this check. For this app's own notifications,
      // isHandled returning true ends processing before any hook runs.
      if (getPackageName().equals(pkgName)) {
        if (isHandled(sbn, false))
          return;
      }

      if (cancelOnPost) {
        cancelNotif(sbn);
      }

      isSpam(sbn);
    }
  }

  @Override
  public void onNotificationRemoved(StatusBarNotification sbn) {
    if (sbn != null) {
      final String pkgName = sbn.getPackageName();
      if (getPackageName().equals(pkgName)) {
        if (isHandled(sbn, true))
          return;
      }
      logEvent(sbn, "onNotificationRemoved ");
      handleRemoved(sbn);
    }
  }

  private void cancelNotif(StatusBarNotification sbn) {
  }

  protected abstract void onListenerReady();

  protected abstract boolean isSpam(StatusBarNotification sbn);

  protected abstract boolean handleRemoved(StatusBarNotification sbn);

  protected void logEvent(StatusBarNotification sbn, String evt) {
  }

  /**
   * Decides whether an event for one of this app's own notifications is skipped.
   * 
   * @return true if the tag is empty or lacks the snoozer prefix
   */
  protected boolean isHandled(StatusBarNotification sbn, boolean removed) {
    String tag = sbn.getTag();
    return TextUtils.isEmpty(tag) || !tag.startsWith("sno_");
  }

  public boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean getRemoveEnabled() {
    return removeEnabled;
  }

  public void setRemoveEnabled(boolean enabled) {
    this.removeEnabled = enabled;
  }

  public boolean getPostEnabled() {
    return postEnabled;
  }

  public void setPostEnabled(boolean enabled) {
    this.postEnabled = enabled;
  }

  /**
   * getService returns the enclosing service object itself, so a bound client can call its getters
   * and setters directly.
   */
  public class LocalBinder extends Binder {
    public NotificationFilterService getService() {
      return NotificationFilterService.this;
    }
  }

}
