/*
 * Keeps an in-memory mirror of notifications: two bounded queues for recent and spam, plus an
 * unread subset of the recent ones. Each public mutator first changes these collections, then
 * posts a NotifDataChangedEvent carrying the caller's token. The event goes to the Otto bus from
 * EventBus.get(), delivered later on the main looper. Entries are matched by NotifUtils.isEqual on
 * their sbn, not by object identity. Readers get reversed copies, newest first.
 */
package org.solveto.lib.spam.manager.notif;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.service.notification.StatusBarNotification;

import com.google.common.collect.EvictingQueue;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.solveto.lib.spam.manager.event.EventBus;
import org.solveto.lib.spam.model.NotifModel;
import org.solveto.lib.spam.util.NotifUtils;

/**
 * The mirror of notifications inside the app.
 */
public class NotifManager {

  private static NotifManager sInstance;
  /**
   * These sizes are read when an instance's queues are created. Changing them afterwards does not
   * resize an existing instance.
   */
  public static int MAX_SPAM_NOTIF = 200;
  public static int MAX_RECENT_NOTIF = 1000;

  /** Spam notifications, oldest evicted first */
  protected EvictingQueue<NotifModel> mSpamNotifications = EvictingQueue.create(MAX_SPAM_NOTIF);

  /** Recent notifications, oldest evicted first */
  protected EvictingQueue<NotifModel> mRecentNotifications = EvictingQueue.create(MAX_RECENT_NOTIF);
  /**
   * This list has no capacity limit. It is not trimmed when the recent queue evicts an entry.
   */
  protected List<NotifModel> mUnreadRecentNotifications = new ArrayList<>();

  protected Context mAppContext;
  protected Handler mHandler;

  public NotifManager(Context context) {
    // The application context is kept instead of the passed one, so a long-lived instance does not
    // hold on to an activity.
    mAppContext = context.getApplicationContext();
    // Events are posted through this main-looper handler. Whatever thread the caller is on,
    // subscribers receive them on the main thread after the current call returns.
    mHandler = new Handler(context.getMainLooper());
  }

  public enum Type {
    RECENT, SPAM;
  }

  /**
   * Lazily created; only the context passed on the first call is used.
   */
  public static NotifManager getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new NotifManager(context);
    }
    return sInstance;
  }

  public List<NotifModel> getNotifs(Type type) {
    List<NotifModel> list;
    // Switching on a null type throws NullPointerException; the default branch is not reached for
    // either enum value.
    switch (type) {
      case RECENT: {
        list = cloneAndSortMostRecentFirst(mRecentNotifications);
        break;
      }
      case SPAM: {
        list = cloneAndSortMostRecentFirst(mSpamNotifications);
        break;
      }
      default: {
        list = cloneAndSortMostRecentFirst(mRecentNotifications);
        break;
      }
    }
    return list;
  }

  public void addNotif(
      NotifModel model,
      Type type,
      Object eventToken) {
    switch (type) {
      case RECENT: {
        addRecentNotif(model, true);
        break;
      }
      case SPAM: {
        // Spam entries are appended without removing earlier equal notifications and are never
        // added to the unread list.
        mSpamNotifications.add(model);
        break;
      }
      default: {
        addRecentNotif(model, true);
        break;
      }
    }
    postEvent(NotifDataChangedEvent.Op.ADD, model, type, eventToken);
  }

  public void addWhiteListedRecentNotif(
      NotifModel model,
      Object eventToken) {
    // A whitelisted notification joins the recent queue but is not counted as unread.
    addRecentNotif(model, false);
    postEvent(NotifDataChangedEvent.Op.ADD, model, Type.RECENT, eventToken);
  }

  public void markRemovedByUser(
      NotifModel model,
      Object eventToken) {
    // Matching entries are only flagged and stay in both queues. The event has a null type because
    // both queues may be affected.
    doMarkRemovedByUser(model, mRecentNotifications);
    doMarkRemovedByUser(model, mSpamNotifications);
    postEvent(
        NotifDataChangedEvent.Op.REMOVE_BY_APP,
        model,
        null,
        eventToken);
  }

  public void markRemovedAsSideEffect(
      NotifModel model,
      Object eventToken) {
    doMarkRemovedAsSideEffect(model, mRecentNotifications);
    doMarkRemovedAsSideEffect(model, mSpamNotifications);
    postEvent(
        NotifDataChangedEvent.Op.REMOVE_BY_APP,
        model,
        null,
        eventToken);
  }

  public void removeNotif(
      NotifModel model,
      Type type,
      Object eventToken) {
    switch (type) {
      case RECENT: {
        removeNotifFrom(model, mRecentNotifications);
        // Spam has no unread list, so only the RECENT path touches mUnreadRecentNotifications.
        mUnreadRecentNotifications.remove(model);
        break;
      }
      case SPAM: {
        removeNotifFrom(model, mSpamNotifications);
        break;
      }
      default: {
        removeNotifFrom(model, mRecentNotifications);
        mUnreadRecentNotifications.remove(model);
        break;
      }
    }
    postEvent(NotifDataChangedEvent.Op.REMOVE, model, type, eventToken);
  }

  /**
   * Clears all notifications of the given type.
   */
  public void clearNotif(
      Type type,
      Object eventToken) {
    switch (type) {
      case RECENT: {
        mRecentNotifications.clear();
        clearUnreadRecentNotifs();
        break;
      }
      case SPAM: {
        mSpamNotifications.clear();
        break;
      }
      default: {
        mRecentNotifications.clear();
        clearUnreadRecentNotifs();
        break;
      }
    }
    // A CLEAR event carries no model.
    postEvent(NotifDataChangedEvent.Op.CLEAR, null, type, eventToken);
  }

  public List<NotifModel> getUnreadRecentNotifs() {
    // Returns the live list, not a copy, so callers that modify it change this manager's state.
    return mUnreadRecentNotifications;
  }

  public void clearUnreadRecentNotifs() {
    mUnreadRecentNotifications.clear();
  }

  protected void addRecentNotif(NotifModel model, boolean addToUnread) {
    StatusBarNotification sbn = model.sbn;
    String packageName = sbn.getPackageName();

    // Removing equal entries before appending moves a re-posted notification to the newest end and
    // keeps it once. For example, [A,B,C] with B' equal to B becomes [A,C,B'].
    removeNotifFrom(model, mRecentNotifications);
    mRecentNotifications.add(model);

    if (addToUnread) {
        removeNotifFrom(model, mUnreadRecentNotifications);
        mUnreadRecentNotifications.add(model);
    }
  }

  /** Removes every entry whose notification equals the model's one, to avoid duplicates */
  protected void removeNotifFrom(NotifModel model, Collection<NotifModel> removeFrom) {
    StatusBarNotification sbn = model.sbn;
    // The iterator's remove is used so entries can be deleted during iteration without a
    // ConcurrentModificationException.
    Iterator<NotifModel> itr = removeFrom.iterator();
    while (itr.hasNext()) {
      StatusBarNotification i = itr.next().sbn;
      if (NotifUtils.isEqual(sbn, i)) {
        itr.remove();
      }
    }
  }

  protected List<NotifModel> cloneAndSortMostRecentFirst(Collection<NotifModel> data) {
    // The queues iterate oldest first, so reversing a copy gives newest first, e.g. [A,B,C]
    // becomes [C,B,A]. Because the list is a copy, changes to it do not reach the queues.
    ArrayList<NotifModel> ret = new ArrayList<>(data);
    Collections.reverse(ret); // later one first
    return ret;
  }

  protected void postEvent(
      final NotifDataChangedEvent.Op op,
      final NotifModel model,
      final Type type,
      final Object token) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        // The bus is looked up when the runnable runs, not when the event is posted.
        Bus eventBus = getEventBus();
        eventBus.post(NotifDataChangedEvent.get(op, model, type, token));
      }
    });
  }

  /**
   * model holds the NotifModel; type is null for REMOVE_BY_APP events and the model is null for
   * CLEAR.
   */
  public static class NotifDataChangedEvent {
    public enum Op { ADD, REMOVE,
      CLEAR,
      REMOVE_BY_APP /** Remove notifications but keep the model in this notification manager */ }
    public Op op;
    public NotifModel model;
    public Type type;
    public Object eventToken;
    /**
     * Factory that fills every field; a new event object is created for each post.
     */
    static NotifDataChangedEvent get(Op o, NotifModel model, Type t, Object token) {
      NotifDataChangedEvent ret = new NotifDataChangedEvent();
      ret.op = o;
      ret.model = model;
      ret.type = t;
      ret.eventToken = token;
      return ret;
    }
  }

  /**
   * Flags every entry equal to the model, not just the first, and returns true if at least one
   * matched.
   */
  protected boolean doMarkRemovedByUser(NotifModel model, Collection<NotifModel> fromCollection) {
    boolean hasMarked = false;
    for (NotifModel i : fromCollection) {
      if (NotifUtils.isEqual(model.sbn, i.sbn)) {
        i.setRemovedByUser(true);
        hasMarked = true;
      }
    }
    return hasMarked;
  }

  protected boolean doMarkRemovedAsSideEffect(NotifModel model, Collection<NotifModel> fromCollection) {
    boolean hasMarked = false;
    for (NotifModel i : fromCollection) {
      if (NotifUtils.isEqual(model.sbn, i.sbn)) {
        i.setRemovedAsSideEffect(true);
        hasMarked = true;
      }
    }
    return hasMarked;
  }

  protected NotificationManager getNotificationManager() {
    NotificationManager manager = (NotificationManager) mAppContext
        .getSystemService(Context.NOTIFICATION_SERVICE);
    return manager;
  }

  protected Bus getEventBus() {
    return EventBus.get();
  }

}
