/*
 * Keeps the app's notification lists (recent, history, a queue of dismissed entries and an ongoing
 * list) in memory, mirrors list changes into notifStore, and announces each change on an Otto bus.
 * Most mutating calls are posted to one background HandlerThread, so they run one at a time in
 * posting order, and each takes the shared lock before touching the lists. The reorder and read
 * methods run on the caller's thread under the same lock instead. init must run first: it rebuilds
 * history and the queue from the store, wipes recent records, and only then sets initialized,
 * before which events are dropped. Events reach the bus on the main thread.
 */
package org.solveto.notif.manager;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.solveto.lib.spam.manager.bus.EventBus;
import org.solveto.lib.spam.model.NotifModel;
import org.solveto.lib.spam.model.PersistNotifBase;
import org.solveto.lib.spam.util.NotificationUtils;

public class NotifManager {

    /**
     * Cap for the recent list in addToRecent; no code here changes it, unlike historyLimit.
     */
    public static int defaultHistoryLimit = 500;
    /**
     * Cap for historyNotifs, read from settings in the constructor and replaced by onPrefChanged.
     * It is static, so all instances share it, and it is written outside the lock.
     */
    public static int historyLimit;

    public enum NotifBucket {
        RECENT, HISTORY
    }

    private static NotifManager instance;
    /**
     * Newest entries sit at the head, since adds go through addFirstCapped; guarded by lock.
     */
    protected LinkedList<NotifModel> recentNotifs = new LinkedList<>();
    /**
     * Same head-first order; buildHistoryPair and addToHistory rely on it when they stop scanning
     * at the first entry older than the merge window.
     */
    protected LinkedList<NotifModel> historyNotifs = new LinkedList<>();
    /**
     * Dismissed models paired with the bucket they came from, newest first and with no cap; each
     * is pinned in the store while queued, and restoreNotif takes entries back out.
     */
    protected LinkedList<Pair<NotifModel, NotifBucket>> queuedPairs = new LinkedList<>();
    /**
     * Keys of notifications currently posted, kept by the two listener callbacks; not guarded by
     * lock and not persisted.
     */
    protected Set<String> activeKeys = new HashSet<>();
    /**
     * Ongoing models from the recent bucket, not persisted; a restore replaces any exact match
     * before appending.
     */
    protected List<NotifModel> ongoingNotifs = new ArrayList<>();
    protected Context context;
    protected Settings2 settings;
    protected HandlerThread workerThread;
    protected Handler workerHandler;
    protected Handler mainHandler;
    protected NotifSqlOpenHelper notifStore;
    /**
     * Guards the lists, queuedPairs and initialized; Java monitors are reentrant, so methods that
     * call each other while holding it do not block themselves.
     */
    protected Object lock = new Object();
    /**
     * Set once, at the end of the init task; postIfReady reads it to decide whether an event goes
     * out.
     */
    protected boolean initialized = false;

    /**
     * Creates the single instance on the first call; later calls return it and ignore their
     * context.
     */
    public static NotifManager getInstance(Context context) {
        if (instance == null) {
            instance = new NotifManager(context);
        }
        return instance;
    }

    /**
     * The worker thread and both handlers exist before anything can be posted; registering on the
     * bus here means onPrefChanged can arrive before init.
     */
    public NotifManager(Context context) {
        this.context = context.getApplicationContext();
        settings = Settings2.getInstance(this.context);
        workerThread = new HandlerThread("BNotifManager");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        mainHandler = new Handler(context.getMainLooper());
        historyLimit = settings.getMaxHistoryNotifCount();
        getEventBus().register(this);
        notifStore = new NotifSqlOpenHelper(this.context);
    }

    /**
     * Call once after construction; the load runs on the worker, so tasks queued after it see the
     * rebuilt lists.
     */
    public void init() {
        Log.d("BNotifManager", "init");
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                // Runs once: the flag is set first, then the legacy bitmaps are migrated.
                if (!settings.isLegacyBitmapsMigrated()) {
                    settings.setLegacyBitmapsMigrated(true);
                    notifStore.migrateLegacyBitmaps();
                }
                ArrayList<PersistNotifBase> loadedHistory = notifStore.getNotifsByType(NotifBucket.HISTORY, false);
                if (loadedHistory != null) {
                    synchronized (lock) {
                        // Reversing and then walking from the last index visits records in the
                        // store's original order; each is pushed to the head, so the list ends
                        // reversed. With [a, b, c] and a limit of 2: [a], then [b, a], then c
                        // drops a to give [c, b], and a is deleted from the store.
                        Collections.reverse(loadedHistory);

                        // iterate through notifs to fill the lists
                        for (int i = loadedHistory.size() - 1; i >= 0; i--) {
                            NotifModel notif = new NotifModel(loadedHistory.get(i));
                            NotifModel purged = addFirstCapped(notif, historyNotifs, historyLimit);
                            if (purged != null) {
                                notifStore.deleteNotif(purged.getId(), NotifBucket.HISTORY);
                            }
                        }
                    }
                }
                // With the flag set to true the store returns the records rebuilt into
                // queuedPairs; each is marked dismissed, and -1 leaves the queue uncapped.
                ArrayList<PersistNotifBase> loadedQueued = notifStore.getNotifsByType(NotifBucket.HISTORY, true);
                if (loadedQueued != null) {
                    synchronized (lock) {
                        Collections.reverse(loadedQueued);

                        // iterate through notifs to fill the lists
                        for (int i = loadedQueued.size() - 1; i >= 0; i--) {
                            NotifModel notif = new NotifModel(loadedQueued.get(i));
                            notif.setDismissed(true);
                            Pair<NotifModel, NotifBucket> pair = Pair.create(notif, NotifBucket.HISTORY);
                            addFirstCapped(pair, queuedPairs, -1);
                        }
                    }
                }

                // delete unused bitmaps
                long cutoff = Long.MAX_VALUE;
                // cutoff ends as the oldest timestamp across both loaded lists, including history
                // records just purged, or Long.MAX_VALUE if neither list exists or both are empty.
                if (loadedHistory != null) {
                    for (PersistNotifBase model : loadedHistory) {
                        cutoff = model.getTimestamp() < cutoff ? model.getTimestamp() : cutoff;
                    }
                }
                if (loadedQueued != null) {
                    for (PersistNotifBase model : loadedQueued) {
                        cutoff = model.getTimestamp() < cutoff ? model.getTimestamp() : cutoff;
                    }
                }
                final long finalCutoff = cutoff;
                // Posted rather than run inline, so the cleanup runs as a separate task right after
                // this init task finishes, ahead of inserts queued meanwhile, whose files it would
                // otherwise delete.
                workerHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        notifStore.cleanupBitmapsOnDisk(finalCutoff);
                    }
                });

                // wipe recent
                notifStore.deleteAllOfType(NotifBucket.RECENT);

                // initialized flips under the lock just before the first dispatch, so INIT_REFRESH
                // is the first event postIfReady lets through; its extra is this Runnable, because
                // this refers to the anonymous task here.
                synchronized (lock) {
                    Log.d("BNotifManager", "init bkg done");
                    initialized = true;
                    dispatchChange(NotifChangeEvent.NotifChangeType.INIT_REFRESH, null, NotifBucket.HISTORY, this);
                }
            }
        });
    }

    public boolean isInitialized() {
        synchronized (lock) {
            return initialized;
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it while the worker changes the
     * live list.
     */
    public List<NotifModel> getNotifs(NotifBucket bucket) {
        synchronized (lock) {
            switch (bucket) {
                case HISTORY:
                    return new ArrayList<>(historyNotifs);
                case RECENT:
                default:
                    return new ArrayList<>(recentNotifs);
            }
        }
    }

    /**
     * Runs on the caller's thread, not the worker, and without the lock.
     */
    public void loadBitmaps(final NotifModel model) {
        notifStore.loadBitmaps(model.getNotif());

    }

    /**
     * Each notification is inserted, its record's bitmaps cleared, then wrapped as a dismissed
     * model, pushed onto queuedPairs and pinned, so the batch goes straight to the dismissed queue
     * without touching recent or history. Since each goes to the head, the last input ends up
     * first in the queue. The callback runs on the worker with the lock held, then one REFRESH
     * with no model follows.
     */
    public void addNotifications(final List<StatusBarNotification> notifications, final NotifBucket bucket, final Object extra, final Callback2<List<Pair<NotifModel, StatusBarNotification>>> callback) {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    List<Pair<NotifModel, StatusBarNotification>> ret = new ArrayList<>();
                    for (StatusBarNotification notif : notifications) {
                        PersistNotifBase persistNotifBase = notifStore.insertNotif(notif, bucket);
                        persistNotifBase.clearBitmaps();
                        NotifModel model = new NotifModel(persistNotifBase);
                        model.setDismissed(true);
                        Pair<NotifModel, NotifBucket> pair = Pair.create(model, bucket);
                        addFirstCapped(pair, queuedPairs, -1);
                        notifStore.pinNotif(model.getId(), bucket);
                        ret.add(Pair.create(model, notif));
                    }
                    if (callback != null) {
                        callback.accept(ret);
                    }
                    dispatchChange(NotifChangeEvent.NotifChangeType.REFRESH, null, bucket, extra);
                }

            }
        });
    }

    /**
     * Acts only on entries whose package is this app's own and whose tag equals the argument; tag
     * must not be null.
     */
    public void removeByTag(final String tag, final Object extra) {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    String myPackageName = context.getPackageName();
                    // restoreNotif runs inline here because this task is already on the worker,
                    // and it removes from queuedPairs through its own iterator; the break right
                    // after keeps this for-each from stepping on the changed list.
                    for (Pair<NotifModel, NotifBucket> pair : queuedPairs) {
                        NotifModel savedModel = pair.first;
                        if (TextUtils.equals(myPackageName, savedModel.getPackageName())
                                && tag.equals(savedModel.getTag())) {
                            restoreNotif(savedModel, NotifBucket.HISTORY, extra);
                            break;
                        }
                    }

                    // When a queued entry matched, the restore put that model at the head of
                    // historyNotifs, so this loop finds it first and deleteNotif removes it from
                    // memory and the store; break likewise ends the loop after the inline removal.
                    for (NotifModel savedModel : historyNotifs) {
                        if (TextUtils.equals(myPackageName, savedModel.getPackageName())
                                && tag.equals(savedModel.getTag())) {
                            deleteNotif(savedModel, NotifBucket.HISTORY, extra);
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs on the caller's thread and updates activeKeys outside the lock; the status event is
     * dropped if init has not finished.
     */
    public void onNotificationPosted(StatusBarNotification sbn) {
        activeKeys.add(sbn.getKey());
        dispatchStatus(StatusEvent.StatusEventType.POSTED, sbn);
    }

    public void onNotificationRemoved(StatusBarNotification sbn) {
        activeKeys.remove(sbn.getKey());
        dispatchStatus(StatusEvent.StatusEventType.REMOVED, sbn);
    }

    /**
     * Reflects only posts and removals seen since this instance was built.
     */
    public boolean isKeyActive(String key) {
        return activeKeys.contains(key);
    }

    public void addNotif(StatusBarNotification notif, NotifBucket bucket, Object extra) {
        addNotifAndNotify(notif, bucket, extra, null);
    }

    /**
     * The ranker check runs on the calling thread before anything is queued. On the worker, a
     * notification filtered by the ongoing setting returns early, so neither the callback nor any
     * event fires. The callback gets the stored model on the worker while the lock is held.
     */
    public void addNotifAndNotify(final StatusBarNotification notif, final NotifBucket bucket, final Object extra, final Callback2<NotifModel> callback) {
        if (isRankerGroup(notif)) {
            // skip summaries auto-grouped by the system ranker
            return;
        }

        runOnWorker(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    Pair<NotifChangeEvent.NotifChangeType, NotifModel> pair;
                    switch (bucket) {
                        case HISTORY:
                            if (shouldSkipHistory(notif)) {
                                return;
                            }
                            pair = buildHistoryPair(notif);
                            break;
                        case RECENT:
                        default:
                            if (shouldSkipRecent(notif)) {
                                return;
                            }
                            pair = buildRecentPair(notif);
                            break;
                    }
                    if (callback != null) {
                        callback.accept(pair.second);
                    }
                    dispatchChange(pair.first, pair.second, bucket, extra);
                }
            }
        });
    }

    /**
     * Filtered by the history ongoing setting; it writes only to the store through buildPair and
     * leaves the in-memory lists alone, announcing a ModelEvent rather than a NotifChangeEvent.
     */
    public void insertRecent(final StatusBarNotification notif, final Object extra) {
        if (isRankerGroup(notif)) {
            // skip summaries auto-grouped by the system ranker
            return;
        }

        runOnWorker(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!shouldSkipHistory(notif)) {
                        Pair<ModelEvent.ModelEventType, NotifModel> pair = buildPair(notif);
                        dispatchModel(pair.first, pair.second, extra);
                    }
                }
            }
        });
    }

    /**
     * Looks the record up in the store and wraps it in a new model; deleteNotif then runs inline
     * on the worker and matches the lists with isSameModel, since the bucket is RECENT.
     */
    public void removeRecent(final StatusBarNotification notif, final Object extra) {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    PersistNotifBase removed = notifStore.findNotif(notif);
                    if (removed != null) {
                        NotifModel model = new NotifModel(removed);
                        deleteNotif(model, NotifBucket.RECENT, extra);
                    }
                }
            }
        });
    }

    /**
     * Moves a model into the dismissed queue: it leaves the in-memory list, stays in the store but
     * pinned, and is marked dismissed. History matching uses isSameKind; recent uses isSameModel
     * on both the ongoing and recent lists, and a list REMOVE event fires for recent even when
     * nothing matched.
     */
    public void removeNotif(final NotifModel model, final NotifBucket bucket, final Object extra) {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    switch (bucket) {
                        case HISTORY:
                            removeMatching(model, historyNotifs, false);
                            break;
                        case RECENT:
                        default:
                            removeMatching(model, ongoingNotifs, true);
                            removeMatching(model, recentNotifs, true);
                            dispatchList(ListEvent.ListEventType.REMOVE, extra);
                            break;
                    }
                    dispatchChange(NotifChangeEvent.NotifChangeType.REMOVE, model, bucket, extra);

                    model.setDismissed(true);
                    Pair<NotifModel, NotifBucket> pair = Pair.create(model, bucket);
                    addFirstCapped(pair, queuedPairs, -1);
                    notifStore.pinNotif(model.getId(), bucket);
                    dispatchPair(PairEvent.PairEventType.ADD, pair, extra);
                }
            }
        });
    }

    /**
     * Reverses removeNotif: the model returns to the head of its list (merging with a close
     * history match when that setting is on), loses its dismissed flag, and the first queued pair
     * of the same kind is dropped and unpinned.
     */
    public void restoreNotif(final NotifModel model, final NotifBucket bucket, final Object extra) {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    NotifChangeEvent.NotifChangeType type = NotifChangeEvent.NotifChangeType.ADD;
                    switch (bucket) {
                        case HISTORY:
                            type = addToHistory(model);
                            break;
                        case RECENT:
                        default:
                            type = addToRecent(model);

                            // check for ongoing
                            if (model.isOngoing()) {
                                // Removing any exact match first keeps one copy of each ongoing
                                // model.
                                removeMatching(model, ongoingNotifs, true);
                                ongoingNotifs.add(model);
                                dispatchList(ListEvent.ListEventType.ADD, extra);
                            }
                            break;
                    }
                    dispatchChange(type, model, bucket, extra);

                    model.setDismissed(false);
                    Iterator<Pair<NotifModel, NotifBucket>> iterator = queuedPairs.iterator();
                    while (iterator.hasNext()) {
                        Pair<NotifModel, NotifBucket> next = iterator.next();
                        // Only the first same-kind pair is removed; any others stay queued.
                        if (NotificationUtils.isSameKind(model, next.first)) {
                            iterator.remove();
                            break;
                        }
                    }
                    notifStore.unpinNotif(model.getId(), bucket);
                    // The event carries a new pair, not the instance taken out of the queue.
                    dispatchPair(PairEvent.PairEventType.REMOVE, Pair.create(model, bucket), extra);
                }
            }
        });
    }

    public List<Pair<NotifModel, NotifBucket>> getQueuedPairs() {
        synchronized (lock) {
            return new ArrayList<>(queuedPairs);
        }
    }

    /**
     * Runs on the caller's thread under the lock, not on the worker. An out-of-range index throws
     * from get before the queue or store changes. moveItem moves rather than swaps: with [a, b, c,
     * d], indexA 0 and indexB 2 give [b, c, a, d]; for adjacent indexes both give the same result.
     */
    public boolean swapQueued(int indexA, int indexB, Object extra) {
        synchronized (lock) {
            Pair<NotifModel, NotifBucket> pair1 = queuedPairs.get(indexA);
            Pair<NotifModel, NotifBucket> pair2 = queuedPairs.get(indexB);
            Pair<NotifModel, NotifBucket> moved = moveItem(indexA, queuedPairs, indexB);
            notifStore.swapRanks(pair1.first.getId(), pair2.first.getId(), pair1.second);
            if (moved != null) {
                dispatchMove(moved.first, moved.second, indexB, indexA, extra);
                return true;
            }
            return false;
        }
    }

    /**
     * Same caller-thread pattern as swapQueued, ending in a MoveEvent; the store gets the ids that
     * sat at from and to before the move.
     */
    public boolean moveNotif(int from, NotifBucket bucket, int to, Object extra) {
        synchronized (lock) {
            NotifModel moved = null;
            switch (bucket) {
                case HISTORY:
                    NotifModel model1 = historyNotifs.get(from);
                    NotifModel model2 = historyNotifs.get(to);
                    moved = moveItem(from, historyNotifs, to);
                    notifStore.moveNotifRank(model1.getId(), model2.getId(), NotifBucket.HISTORY);
                    break;
                case RECENT:
                    model1 = recentNotifs.get(from);
                    model2 = recentNotifs.get(to);
                    moved = moveItem(from, recentNotifs, to);
                    notifStore.moveNotifRank(model1.getId(), model2.getId(), NotifBucket.RECENT);
                    break;
                default:
            }
            if (moved != null) {
                dispatchReorder(moved, bucket, to, from, extra);
                return true;
            }
            return false;
        }
    }

    /**
     * Uses removeNotif's matching rules, but deletes the stored record and queues or pins nothing.
     */
    public void deleteNotif(final NotifModel model, final NotifBucket bucket, final Object extra) {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    switch (bucket) {
                        case HISTORY:
                            removeMatching(model, historyNotifs, false);
                            break;
                        case RECENT:
                        default:
                            removeMatching(model, ongoingNotifs, true);
                            removeMatching(model, recentNotifs, true);
                            dispatchList(ListEvent.ListEventType.REMOVE, extra);
                            break;
                    }
                    notifStore.deleteNotif(model.getId(), bucket);
                    dispatchChange(NotifChangeEvent.NotifChangeType.REMOVE, model, bucket, extra);
                }
            }
        });
    }

    /**
     * Like deleteNotif, except the stored record is kept and given the snooze time at instead of
     * being deleted.
     */
    public void removeNotifAt(final NotifModel model, final NotifBucket bucket, final long at, final Object extra) {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    switch (bucket) {
                        case HISTORY:
                            removeMatching(model, historyNotifs, false);
                            break;
                        case RECENT:
                        default:
                            removeMatching(model, ongoingNotifs, true);
                            removeMatching(model, recentNotifs, true);
                            dispatchList(ListEvent.ListEventType.REMOVE, extra);
                            break;
                    }
                    notifStore.setSnooze(model.getId(), at);
                    dispatchChange(NotifChangeEvent.NotifChangeType.REMOVE, model, bucket, extra);
                }
            }
        });
    }

    /**
     * Clearing recent also empties the ongoing list through clearOngoing, which takes the lock
     * again; the reentrant monitor allows this.
     */
    public void clearNotifs(final NotifBucket bucket, final Object extra) {
        runOnWorker(new Runnable() {
            @Override
            public void run() {

            synchronized (lock) {
                switch (bucket) {
                    case HISTORY:
                        historyNotifs.clear();
                        break;
                    case RECENT:
                    default:
                        recentNotifs.clear();
                        clearOngoing(extra);
                        break;
                }
                notifStore.deleteAllOfType(bucket);
                dispatchChange(NotifChangeEvent.NotifChangeType.CLEAR, null, bucket, extra);
            }
            }
        });
    }

    /**
     * Can be called from any thread; it does not touch the store.
     */
    public void clearOngoing(Object extra) {
        synchronized (lock) {
            ongoingNotifs.clear();
            dispatchList(ListEvent.ListEventType.CLEAR, extra);
        }
    }

    /**
     * Tasks started from the worker itself run at once rather than going to the back of the queue,
     * so nested calls such as restoreNotif inside removeByTag finish before the outer task
     * continues.
     */
    private void runOnWorker(Runnable runnable) {
        if (Looper.myLooper() == workerHandler.getLooper()) {
            runnable.run();
        } else {
            workerHandler.post(runnable);
        }
    }

    /**
     * getOverrideGroupKey exists from API 24 (N), so older devices never match; a match needs the
     * override group key "ranker_group" and a group summary.
     */
    private boolean isRankerGroup(StatusBarNotification notif) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                && TextUtils.equals(notif.getOverrideGroupKey(), "ranker_group")
                && NotificationUtils.isGroupSummary(notif);
    }

    /**
     * Skips ongoing notifications unless the setting allows them in history.
     */
    private boolean shouldSkipHistory(StatusBarNotification notif) {
        return !settings.isHistoryShowOngoing() && NotificationUtils.isOngoing(notif);
    }

    private boolean shouldSkipRecent(StatusBarNotification notif) {
        return !settings.isRecentShowOngoing() && NotificationUtils.isOngoing(notif);
    }

    /**
     * The record is inserted in the store before the list changes, and the model then carries its
     * id.
     */
    private Pair<NotifChangeEvent.NotifChangeType, NotifModel> buildRecentPair(StatusBarNotification notif) {
        PersistNotifBase persistNotifBase = notifStore.insertNotif(notif, NotifBucket.RECENT);
        NotifModel model = new NotifModel(persistNotifBase);
        return Pair.create(addToRecent(model), model);
    }

    /**
     * An exact match already in the list is removed, making this an UPDATE, and the new model goes
     * to the head. The cap here is defaultHistoryLimit rather than historyLimit.
     */
    private NotifChangeEvent.NotifChangeType addToRecent(NotifModel model) {
        NotifChangeEvent.NotifChangeType type;
        boolean replaced = removeMatching(model, recentNotifs, true);
        type = replaced ? NotifChangeEvent.NotifChangeType.UPDATE : NotifChangeEvent.NotifChangeType.ADD;
        addFirstCapped(model, recentNotifs, defaultHistoryLimit);
        return type;
    }

    /**
     * With merging on, a history entry that matches the new post within the threshold is replaced
     * and the change is reported as UPDATE. The new record is inserted with its bitmaps cleared
     * and capped at historyLimit; after a match is removed the list is one shorter, so nothing is
     * purged.
     */
    private Pair<NotifChangeEvent.NotifChangeType, NotifModel> buildHistoryPair(StatusBarNotification notif) {
        NotifChangeEvent.NotifChangeType type = NotifChangeEvent.NotifChangeType.ADD;

        NotifModel match = null;

        if (settings.getMergeQuickNotifUpdate()) {
            int threshold = settings.getMergeQuickNotifUpdateThreshold();
            long timestamp = notif.getPostTime();

            // scan for match
            Iterator<NotifModel> iterator = historyNotifs.iterator();
            // Walks newest first and stops at the first entry outside the window. With threshold
            // 2000, a post at 10000 checks an entry at 9500 (difference 500) and stops at one at
            // 7000 (difference 3000), even if an older entry would match.
            while (iterator.hasNext()) {
                NotifModel savedModel = iterator.next();
                // if outside the threshold, then the match is not usable
                if (timestamp - savedModel.getTimestamp() <= threshold) {
                    if (NotificationUtils.matchesModel(notif, savedModel)) {
                        iterator.remove();
                        match = savedModel;
                        type = NotifChangeEvent.NotifChangeType.UPDATE;
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        if (match != null) {
            notifStore.deleteNotif(match.getId(), NotifBucket.HISTORY);
        }
        PersistNotifBase persistNotifBase = notifStore.insertNotif(notif, NotifBucket.HISTORY);
        persistNotifBase.clearBitmaps();
        NotifModel model = new NotifModel(persistNotifBase);
        // The purged tail entry, the oldest, is deleted from the store as well, so memory and
        // storage keep the same entries.
        NotifModel purged = addFirstCapped(model, historyNotifs, historyLimit);
        if (purged != null) {
            notifStore.deleteNotif(purged.getId(), NotifBucket.HISTORY);
        }
        return Pair.create(type, model);
    }

    /**
     * buildHistoryPair's merge for an existing model: it uses the model's own timestamp and
     * isSameModel, and inserts nothing because the model already has a store id.
     */
    private NotifChangeEvent.NotifChangeType addToHistory(NotifModel model) {
        NotifChangeEvent.NotifChangeType type = NotifChangeEvent.NotifChangeType.ADD;

        NotifModel match = null;

        if (settings.getMergeQuickNotifUpdate()) {
            int threshold = settings.getMergeQuickNotifUpdateThreshold();
            long timestamp = model.getTimestamp();

            // scan for match
            Iterator<NotifModel> iterator = historyNotifs.iterator();
            while (iterator.hasNext()) {
                NotifModel savedModel = iterator.next();
                // if outside the threshold, then the match is not usable
                if (timestamp - savedModel.getTimestamp() <= threshold) {
                    if (NotificationUtils.isSameModel(model, savedModel)) {
                        iterator.remove();
                        match = savedModel;
                        type = NotifChangeEvent.NotifChangeType.UPDATE;
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        if (match != null) {
            notifStore.deleteNotif(match.getId(), NotifBucket.HISTORY);
        }
        NotifModel purged = addFirstCapped(model, historyNotifs, historyLimit);
        if (purged != null) {
            notifStore.deleteNotif(purged.getId(), NotifBucket.HISTORY);
        }
        return type;
    }

    /**
     * Store-only path: if deleteAnotifInWindow removed a record inside the window the event
     * becomes UPDATE, then insertAnotif adds the new record.
     */
    private Pair<ModelEvent.ModelEventType, NotifModel> buildPair(StatusBarNotification notif) {
        ModelEvent.ModelEventType type = ModelEvent.ModelEventType.ADD;
        if (settings.getMergeQuickNotifUpdate()) {
            int threshold = settings.getMergeQuickNotifUpdateThreshold();
            long timestamp = notif.getPostTime();
            if (notifStore.deleteAnotifInWindow(notif, timestamp, threshold)) {
                type = ModelEvent.ModelEventType.UPDATE;
            }
        }
        PersistNotifBase persistNotifBase = notifStore.insertAnotif(notif);
        return Pair.create(type, new NotifModel(persistNotifBase));
    }

    /**
     * capAt -1 means no cap. Otherwise one tail item is dropped before the add when the list is at
     * or above the cap: cap 3 with [a, b, c] and item d gives [d, a, b] and returns c. Only one
     * item is dropped per call, and a cap of 0 on an empty list makes removeLast throw
     * NoSuchElementException.
     */
    protected <T> T addFirstCapped(T item, LinkedList<T> list, int capAt) {
        T dropped = null;
        if (capAt != -1 && list.size() >= capAt) {
            dropped = list.removeLast();
        }
        list.addFirst(item);
        return dropped;
    }

    /**
     * Removes only the first match, using isSameModel when exact and isSameKind otherwise, and
     * reports whether anything was removed.
     */
    protected boolean removeMatching(NotifModel model, Collection<NotifModel> list, boolean exact) {
        Iterator<NotifModel> iterator = list.iterator();
        while (iterator.hasNext()) {
            NotifModel next = iterator.next();
            if (exact && NotificationUtils.isSameModel(model, next)) {
                iterator.remove();
                return true;
            } else if (!exact && NotificationUtils.isSameKind(model, next)) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Both indexes must lie within the current size; otherwise the list is left alone and null
     * returned. toIndex applies after the removal, so the item ends exactly at toIndex.
     */
    protected <T> T moveItem(int fromIndex, List<T> notifs, int toIndex) {
        T moved = null;
        if (toIndex >= 0 && toIndex < notifs.size() && fromIndex >= 0 && fromIndex < notifs.size()) {
            moved = notifs.remove(fromIndex);
            notifs.add(toIndex, moved);
        }
        return moved;
    }

    /**
     * Each dispatch method wraps its bus post in a Runnable for postIfReady, so subscribers
     * receive events on the main thread, not on the worker that raised them.
     */
    protected void dispatchChange(final NotifChangeEvent.NotifChangeType type, final NotifModel model, final NotifBucket bucket, final Object extra) {
        postIfReady(new Runnable() {
            @Override
            public void run() {
                getEventBus().post(NotifChangeEvent.create(type, model, bucket, extra));
            }
        });
    }

    protected void dispatchModel(final ModelEvent.ModelEventType type, final NotifModel model, final Object extra) {
        postIfReady(new Runnable() {
            @Override
            public void run() {
                getEventBus().post(ModelEvent.create(type, model, extra));
            }
        });
    }

    protected void dispatchPair(final PairEvent.PairEventType type, final Pair<NotifModel, NotifBucket> pair, final Object extra) {
        postIfReady(new Runnable() {
            @Override
            public void run() {
                getEventBus().post(PairEvent.create(type, pair, extra));
            }
        });
    }

    /**
     * Used by swapQueued and posts a ShiftEvent, while moveNotif's path posts a MoveEvent.
     */
    protected void dispatchMove(final NotifModel model, final NotifBucket bucket, final int to, final int from, final Object extra) {
        postIfReady(new Runnable() {
            @Override
            public void run() {
                getEventBus().post(ShiftEvent.create(model, bucket, to, from, extra));
            }
        });
    }

    protected void dispatchReorder(final NotifModel model, final NotifBucket bucket, final int to, final int from, final Object extra) {
        postIfReady(new Runnable() {
            @Override
            public void run() {
                getEventBus().post(MoveEvent.create(model, bucket, to, from, extra));
            }
        });
    }

    protected void dispatchList(final ListEvent.ListEventType type, final Object extra) {
        postIfReady(new Runnable() {
            @Override
            public void run() {
                getEventBus().post(ListEvent.create(type, extra));
            }
        });
    }

    protected void dispatchStatus(final StatusEvent.StatusEventType type, final StatusBarNotification sbn) {
        postIfReady(new Runnable() {
            @Override
            public void run() {
                getEventBus().post(StatusEvent.create(type, sbn));
            }
        });
    }

    /**
     * Events raised before init finishes are discarded, not buffered; taking the lock makes this
     * read agree with init's write.
     */
    protected void postIfReady(Runnable runnable) {
        synchronized (lock) {
            // events are only dispatched once init is done
            if (initialized) {
                mainHandler.post(runnable);
            }
        }
    }

    /**
     * Only the history size key matters. historyLimit changes at once, outside the lock; the list
     * is trimmed from the tail under the lock, and the store deletes run later on the worker. With
     * 500 saved and a new limit of 300, overflow is 200 and the 200 oldest go. event.value must be
     * an Integer.
     */
    @Subscribe
    public void onPrefChanged(Settings2.PrefChangedEvent event) {
        if (Settings2.MAX_HISTORY_NOTIF_COUNT.equals(event.key)) {
            historyLimit = (Integer)event.value;
            synchronized (lock) {
                int overflow = historyNotifs.size() - historyLimit;
                if (overflow > 0) {
                    final List<NotifModel> toRemove = new ArrayList<>(overflow);
                    for (;historyNotifs.size() > historyLimit;) {
                        NotifModel dropped = historyNotifs.removeLast();
                        if (dropped != null) {
                            toRemove.add(dropped);
                        }
                    }
                    runOnWorker(new Runnable() {
                        @Override
                        public void run() {
                            for (NotifModel model : toRemove) {
                                notifStore.deleteNotif(model.getId(), NotifBucket.HISTORY);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The one place the bus is obtained, used for registration and every post.
     */
    protected com.squareup.otto.Bus getEventBus() {
        return EventBus.getInstance();
    }

    /**
     * Carries a listener callback's notification and whether it was posted or removed.
     */
    public static class StatusEvent {
        public StatusEventType type;
        public StatusBarNotification notification;
        static StatusEvent create(StatusEventType type, StatusBarNotification notification) {
            StatusEvent statusEvent = new StatusEvent();
            statusEvent.type = type;
            statusEvent.notification = notification;
            return statusEvent;
        }
        public enum StatusEventType {
            POSTED, REMOVED
        }
    }

    /**
     * Announces a change to the ongoing list; payload is the caller's extra.
     */
    public static class ListEvent {
        public ListEventType type;
        public Object payload;

        static ListEvent create(ListEventType type, Object payload) {
            ListEvent event = new ListEvent();
            event.type = type;
            event.payload = payload;
            return event;
        }
        public enum ListEventType {
            ADD, REMOVE, CLEAR
        }
    }

    /**
     * Sent after moveNotif; to and from are indexes in that bucket's list.
     */
    public static class MoveEvent {
        public NotifModel model;
        public NotifBucket bucket;
        public int to;
        public int from;
        public Object extra;

        static MoveEvent create(NotifModel model, NotifBucket bucket, int to, int from, Object extra) {
            MoveEvent event = new MoveEvent();
            event.model = model;
            event.bucket = bucket;
            event.to = to;
            event.from = from;
            event.extra = extra;
            return event;
        }
    }

    /**
     * Sent after swapQueued; to and from are indexes in queuedPairs.
     */
    public static class ShiftEvent {
        public NotifModel model;
        public NotifBucket bucket;
        public int to;
        public int from;
        public Object extra;

        static ShiftEvent create(NotifModel model, NotifBucket bucket, int to, int from, Object extra) {
            ShiftEvent event = new ShiftEvent();
            event.model = model;
            event.bucket = bucket;
            event.to = to;
            event.from = from;
            event.extra = extra;
            return event;
        }
    }

    /**
     * ADD when a model enters the dismissed queue, REMOVE when restoreNotif takes it back.
     */
    public static class PairEvent {
        public PairEventType type;
        public Pair<NotifModel, NotifBucket> pair;
        public Object extra;

        static PairEvent create(PairEventType type, Pair<NotifModel, NotifBucket> pair, Object extra) {
            PairEvent event = new PairEvent();
            event.type = type;
            event.pair = pair;
            event.extra = extra;
            return event;
        }

        public enum PairEventType {
            ADD, REMOVE
        }
    }

    /**
     * Sent only by insertRecent, for changes made in the store alone.
     */
    public static class ModelEvent {
        public ModelEventType type;
        public NotifModel model;
        public Object extra;

        static ModelEvent create(ModelEventType type, NotifModel model, Object extra) {
            ModelEvent event = new ModelEvent();
            event.type = type;
            event.model = model;
            event.extra = extra;
            return event;
        }

        public enum ModelEventType {
            ADD, UPDATE, REMOVE, CLEAR
        }
    }

    /**
     * Main change event for the recent and history lists; model is null for CLEAR, REFRESH and
     * INIT_REFRESH.
     */
    public static class NotifChangeEvent {
        public NotifChangeType type;
        public NotifModel model;
        public NotifBucket bucket;
        public Object extra;

        static NotifChangeEvent create(NotifChangeType type, NotifModel model, NotifBucket bucket, Object extra) {
            NotifChangeEvent event = new NotifChangeEvent();
            event.type = type;
            event.model = model;
            event.bucket = bucket;
            event.extra = extra;
            return event;
        }

        public enum NotifChangeType {
            ADD, UPDATE, REMOVE, CLEAR, REMOVE_BY_APP, INIT_REFRESH, REFRESH
        }
    }

}
