/*
 * Keeps in memory two capped, insertion-ordered lists of notification models, recent and history,
 * plus an uncapped list of recent ones the user reported as spam. Add, remove and clear calls
 * change the chosen store on the calling thread. They then post a data-changed event, and for
 * recent spam changes a separate spam event, to the shared Otto bus through a main-looper Handler,
 * so subscribers run on the main thread after the change. Recent entries are de-duplicated by
 * matching the wrapped StatusBarNotification, so re-adding a notification moves it to the newest
 * end and reports UPDATE. Readers get reversed copies, newest first.
 */
package org.solveto.notif.manager;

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

public class BNotifManager {
    /**
     * Capacities are read when an instance's queue fields are initialized, so changing them
     * afterwards does not resize existing queues.
     */
    public static int MAX_RECENT_NOTIF = 500;
    public static int MAX_HISTORY_NOTIF = 2_000;

    private static BNotifManager sInstance;
    public enum Type {
        RECENT,
        HISTORY;
    }

    protected Context mAppContext;
    protected Handler mHandler;

    /**
     * When full, Guava's EvictingQueue drops the oldest element on add, e.g. the 501st recent add
     * silently evicts the first one.
     */
    protected EvictingQueue<NotifModel> mRecentNotifications = EvictingQueue.create(MAX_RECENT_NOTIF);
    protected EvictingQueue<NotifModel> mHistoryNotifications = EvictingQueue.create(MAX_HISTORY_NOTIF);
    /**
     * Grows without a cap; addNotif replaces a matching entry rather than adding a duplicate.
     */
    protected List<NotifModel> mRecentSpamNotifications = new ArrayList<>();

    /**
     * Lazily creates one shared instance; the context passed on later calls is ignored.
     */
    public static BNotifManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BNotifManager(context);
        }

        return sInstance;
    }

    public BNotifManager(Context context) {
        mAppContext = context.getApplicationContext();
        // Bound to the main looper, so every event posted below is delivered on the main thread
        // whatever thread made the change.
        mHandler = new Handler(context.getMainLooper());
    }

    /**
     * Returns a new list, so callers can iterate or modify it without touching the queues; any
     * type other than HISTORY falls back to recent.
     */
    public List<NotifModel> getNotifs(Type type) {
        List<NotifModel> ret;
        switch (type) {
            case HISTORY:
                ret = cloneAndSortMostRecentFirst(mHistoryNotifications);
                break;
            case RECENT:
            default:
                ret = cloneAndSortMostRecentFirst(mRecentNotifications);
                break;
        }

        return ret;
    }

    public void addNotif(NotifModel model, Type type, Object eventToken) {
        // History adds always report ADD, even for a notification already stored, since history is
        // not de-duplicated.
        BNotifDataChangedEvent.Op op = BNotifDataChangedEvent.Op.ADD;
        switch (type) {
            case HISTORY:
                mHistoryNotifications.add(model);
                break;
            case RECENT:
            default:
                op = addRecentNotif(model);
                // Spam-reported models are also moved to the end of the spam list, replacing any
                // entry for the same notification, before a spam ADD event is posted.
                if (model.isReportedAsSpam()) {
                    removeNotifFrom(model, mRecentSpamNotifications);
                    mRecentSpamNotifications.add(model);
                    postRecentSpamEvent(BNotifRecentSpamEvent.Op.ADD, eventToken);
                }
                break;
        }

        // Both posts go through the same Handler in order, so subscribers receive the spam event
        // before this data-changed event.
        postEvent(op, model, type, eventToken);
    }

    public void removeNotif(NotifModel model, Type type, Object eventToken) {
        switch (type) {
            case HISTORY:
                removeNotifFrom(model, mHistoryNotifications);
                break;
            case RECENT:
            default:
                // Removes by the model's equals, unlike the notification-matching removal below; a
                // spam REMOVE event is posted whether or not anything was in the spam list.
                mRecentSpamNotifications.remove(model);
                removeNotifFrom(model, mRecentNotifications);
                postRecentSpamEvent(BNotifRecentSpamEvent.Op.REMOVE, eventToken);
                break;
        }


        postEvent(BNotifDataChangedEvent.Op.REMOVE, model, type, eventToken);
    }

    public void clearNotif(Type type, Object eventToken) {
        switch (type) {
            case HISTORY:
                mHistoryNotifications.clear();
                break;
            case RECENT:
            default:
                mRecentNotifications.clear();
                // Clearing recent also empties the spam list and posts a spam CLEAR before the
                // data-changed CLEAR, whose model is null.
                clearRecentSpamNotifs(eventToken);
                break;
        }

        postEvent(BNotifDataChangedEvent.Op.CLEAR, null, type, eventToken);
    }

    /**
     * Returns the live list, not a copy, so changes made through it post no events.
     */
    public List<NotifModel> getRecentSpamNotifs() {
        return mRecentSpamNotifications;
    }

    public void clearRecentSpamNotifs(Object eventToken) {
        mRecentSpamNotifications.clear();
        postRecentSpamEvent(BNotifRecentSpamEvent.Op.CLEAR, eventToken);
    }

    /**
     * Example: recent holds [A, B]; adding a new A for the same notification removes the old A and
     * appends, giving [B, A], and returns UPDATE.
     */
    protected BNotifDataChangedEvent.Op addRecentNotif(NotifModel model) {
        boolean removed = removeNotifFrom(model, mRecentNotifications);
        mRecentNotifications.add(model);
        return removed ? BNotifDataChangedEvent.Op.UPDATE : BNotifDataChangedEvent.Op.ADD;
    }

    /**
     * Compares wrapped notifications with NotifUtils.isEqual and removes only the first match,
     * returning whether one was found.
     */
    protected boolean removeNotifFrom(NotifModel model, Collection<NotifModel> removeFrom) {
        boolean removed = false;
        StatusBarNotification sbn = model.sbn;

        Iterator<NotifModel> itr = removeFrom.iterator();
        while (itr.hasNext()) {
            StatusBarNotification i = itr.next().sbn;
            if (NotifUtils.isEqual(sbn, i)) {
                itr.remove();
                removed = true;
                break;
            }
        }

        return removed;
    }

    /**
     * Copies in queue order, oldest first, and reverses without sorting; e.g. [A, B, C] becomes
     * [C, B, A].
     */
    protected List<NotifModel> cloneAndSortMostRecentFirst(Collection<NotifModel> data) {
        ArrayList<NotifModel> ret = new ArrayList<>(data);
        Collections.reverse(ret);
        return ret;
    }

    /**
     * The event object is built when the runnable runs on the main thread, so a model changed in
     * between is delivered in its later state.
     */
    protected void postEvent(final BNotifDataChangedEvent.Op op, final NotifModel model, final Type type,
            final Object token) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Bus eventBus = getEventBus();
                eventBus.post(BNotifDataChangedEvent.get(op, model, type, token));
            }
        });
    }

    protected void postRecentSpamEvent(final BNotifRecentSpamEvent.Op op,
            final Object token) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Bus eventBus = getEventBus();
                eventBus.post(BNotifRecentSpamEvent.get(op, token));
            }
        });
    }

    /**
     * Unlike removeNotifFrom, flags every matching entry rather than only the first, and reports
     * whether any matched.
     */
    protected boolean doMarkRemovedByUser(NotifModel model,
            Collection<NotifModel> fromCollection) {
        boolean hasMarked = false;

        for (NotifModel i : fromCollection) {
            if (NotifUtils.isEqual(model.sbn, i.sbn)) {
                i.setRemovedByUser(true);
                hasMarked = true;
            }
        }

        return hasMarked;
    }

    protected NotificationManager getNotificationManager() {
        NotificationManager ret = (NotificationManager) mAppContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return ret;
    }

    protected Bus getEventBus() {
        return EventBus.get();
    }

    public static class BNotifRecentSpamEvent {
        public enum Op {
            ADD, REMOVE, CLEAR;
        }

        public Op op;

        /**
         * The built event carries only the operation.
         */
        static BNotifRecentSpamEvent get(Op op, Object token) {
            BNotifRecentSpamEvent ret = new BNotifRecentSpamEvent();
            ret.op = op;
            return ret;
        }
    }

    public static class BNotifDataChangedEvent {

        public enum Op {
            ADD, UPDATE, REMOVE, CLEAR, REMOVE_BY_APP;
        }

        public Op op;
        /**
         * Holds the NotifModel itself despite its name; null for CLEAR events.
         */
        public NotifModel sbn;
        public Type type;
        public Object eventToken;

        static BNotifDataChangedEvent get(Op op, NotifModel model, Type type,
                Object token) {
            BNotifDataChangedEvent ret = new BNotifDataChangedEvent();
            ret.op = op;
            ret.sbn = model;
            ret.type = type;
            ret.eventToken = token;
            return ret;
        }
    }
}
