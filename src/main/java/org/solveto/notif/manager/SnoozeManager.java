/*
 * Holds snoozed notifications in memory in a queue ordered by wake time, and keeps one
 * AlarmManager alarm aimed at the entry due soonest. Snoozing queues a time and model pair; every
 * add, remove or clear then calls scheduleNext so the alarm follows the new head. When the alarm
 * fires, the receiver calls fireNext, which shows the notification again on releases before
 * Android O, drops the entry and sets the next alarm. Each change is posted to the shared Otto bus
 * on the main thread. Static helpers turn a SnoozeOption into a label.
 */
package org.solveto.notif.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

import org.solveto.lib.spam.listener.NotificationFilterService;
import org.solveto.lib.spam.manager.bus.EventBus;
import org.solveto.lib.spam.model.NotifModel;
import org.solveto.notif.R;
import org.solveto.notif.util.SnoozedNotifier;
import org.solveto.notif.model.SnoozeOption;

public class SnoozeManager {
    // Singleton
    private static SnoozeManager instance;
    /**
     * Creates the single instance on the first call; later calls ignore the context they are
     * given.
     */
    public static SnoozeManager getInstance(Context context) {
        if(instance == null) {
            instance = new SnoozeManager(context);
        }
        return instance;
    }

    protected Context appContext;
    /**
     * Bound to the main looper, so postEvent and notifyRemoved deliver bus posts on the main
     * thread whatever thread changed the queue.
     */
    protected Handler handler;

    protected AlarmManager alarmManager;
    protected Settings2 settings;

    /**
     * Every snooze, so the snoozed screen can list it; peek() gives the entry due soonest.
     */
    protected PriorityBlockingQueue<Pair<Long, NotifModel>> snoozeQueue =
            new PriorityBlockingQueue<>(16, new PairComparator());

    /**
     * The two shared formats are chosen per call by the 24-hour setting in Settings2.
     */
    public static final SimpleDateFormat timeFormat24 = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat timeFormat12 = new SimpleDateFormat("h:mm a");
    /**
     * Builds a long label: AT_TIME options show the clock time, and every other type shows the
     * option's minutes in hours and minutes.
     */
    public static String formatOption(Context context, SnoozeOption option) {
        Settings2 settings = Settings2.getInstance(context);
        String text;
        Resources resources = context.getResources();
        switch (option.type) {
            case AT_TIME:
                SimpleDateFormat timeFormat = settings.isHourOfDayTime() ?
                        timeFormat24 : timeFormat12;
                // Only the hour and minute are set on today's date, because just the time of day
                // is formatted.
                Calendar calToday = Calendar.getInstance();
                calToday.set(Calendar.HOUR_OF_DAY, option.hour());
                calToday.set(Calendar.MINUTE, option.minute());
                text = timeFormat.format(calToday.getTime());
                break;

            default:
                int minutes = option.minutes;
                if(minutes < 60) {
                    text = resources.getQuantityString(R.plurals.time_minute, minutes, minutes);
                } else {
                    // For example, 90 minutes gives hours 1 and a remainder of 30, so the text is
                    // the one-hour quantity string, a space, then the 30-minute one; 120 minutes
                    // leaves a remainder of 0 and shows hours only.
                    int hours = minutes/60;
                    text = resources.getQuantityString(R.plurals.time_hour, hours, hours);
                    minutes = minutes%60;
                    if(minutes > 0) {
                        text =  text + " " + resources.getQuantityString(R.plurals.time_minute, minutes, minutes);
                    }
                }
                break;
        }
        return text;

    }

    /**
     * Same as formatOption, but uses the short minute plurals and puts minutes on a second line
     * under the hours.
     */
    public static String formatOptionShort(Context context, SnoozeOption option) {
        Settings2 settings = Settings2.getInstance(context);
        String text;
        Resources resources = context.getResources();
        switch (option.type) {
            case AT_TIME:
                SimpleDateFormat timeFormat = settings.isHourOfDayTime() ?
                        timeFormat24 : timeFormat12;
                Calendar calToday = Calendar.getInstance();
                calToday.set(Calendar.HOUR_OF_DAY, option.hour());
                calToday.set(Calendar.MINUTE, option.minute());
                text = timeFormat.format(calToday.getTime());
                break;

            default:
                int minutes = option.minutes;
                if(minutes < 60) {
                    text = resources.getQuantityString(R.plurals.time_minute_short, minutes, minutes);
                } else {
                    int hours = minutes/60;
                    text = resources.getQuantityString(R.plurals.time_hour, hours, hours);
                    minutes = minutes%60;
                    if(minutes > 0) {
                        text =  text + "\n" + resources.getQuantityString(R.plurals.time_minute_short, minutes, minutes);
                    }
                }
                break;
        }
        return text;

    }


    /**
     * The application context is kept rather than the caller's, so the singleton does not hold on
     * to an activity.
     */
    public SnoozeManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.settings = Settings2.getInstance(context);
        this.handler = new Handler(context.getMainLooper());

        // With no default duration saved yet, 10 minutes is stored as the default.
        if(!isEnabled()) {
            setDefaultMinutes(10);
        }
    }

    public Pair<Long,NotifModel> snoozeMinutes(int minutes, NotifModel notifModel, NotificationFilterService service) {
        // For example, minutes = 10 adds 600000 ms to the current time.
        long when = System.currentTimeMillis() + minutes*60*1000;
        return snoozeUntil(when, notifModel, service);
    }


    public Pair<Long,NotifModel> snoozeUntil(long when, NotifModel notifModel, NotificationFilterService service) {
        Pair<Long,NotifModel> pair = Pair.create(when, notifModel);

        // On Android O and later the listener service snoozes the notification itself with a
        // relative delay; the entry is still queued and its alarm set, so the snoozed list shows it
        // until it wakes.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            long delayMs = when - System.currentTimeMillis();
            service.snoozeNotification(notifModel.getKey(), delayMs);
        }
        // The entry is queued before scheduleNext so that, if it is now the earliest, the alarm
        // moves to its time.
        snoozeQueue.offer(pair);
        scheduleNext();

        // The ADD event is posted through the handler, so subscribers get it later on the main
        // thread, not inside this call.
        postEvent(SnoozeEvent.EventType.ADD, pair, null);

        return pair;
    }

    /**
     * Targets the next time the clock reads hourOfDay:minute; at 18:30, asking for 07:15 first
     * gives today 07:15, which is before now, so one day is added.
     */
    public Pair<Long,NotifModel> snoozeAt(int hourOfDay, int minute, NotifModel notifModel, NotificationFilterService service) {
        Calendar now = Calendar.getInstance();
        Calendar when = Calendar.getInstance();
        when.set(Calendar.HOUR_OF_DAY, hourOfDay);
        when.set(Calendar.MINUTE, minute);
        if(when.before(now)) {
            when.add(Calendar.DAY_OF_YEAR, 1);
        }

        return snoozeUntil(when.getTimeInMillis(), notifModel, service);
    }

    public List<Pair<Long,NotifModel>> getSnoozed(){
        // The snapshot is sorted by wake time; changing it does not touch the queue.
        List<Pair<Long,NotifModel>> copy = new ArrayList<>(snoozeQueue);
        java.util.Collections.sort(copy, new PairComparator());
        return copy;
    }

    /**
     * Removes only the first queued pair whose model equals the one given, even if more match, and
     * sets the alarm again for whatever is then earliest.
     */
    public boolean removeModel(NotifModel notifModel) {
        for(Iterator<Pair<Long,NotifModel>> i=snoozeQueue.iterator(); i.hasNext();) {
            Pair<Long,NotifModel> pair = i.next();
            if(pair.second.equals(notifModel)) {
                i.remove();
                scheduleNext();
                postEvent(SnoozeEvent.EventType.REMOVE, pair, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Queue removal compares pairs with equals, so both the wake time and the model must match.
     */
    public boolean removePair(Pair<Long,NotifModel> pair) {
        boolean removed = snoozeQueue.remove(pair);
        if(removed) {
            scheduleNext();
            postEvent(SnoozeEvent.EventType.REMOVE, pair, null);
        }
        return removed;
    }

    /**
     * Empties the queue and posts CLEAR with a null pair, so subscribers must not read pair for
     * that type.
     */
    public void clearAll() {
        snoozeQueue.clear();
        scheduleNext();
        postEvent(SnoozeEvent.EventType.CLEAR, null, null);
    }

    public boolean isEnabled() {
        return settings.hasSnoozeDefaultDuration();
    }

    public void setDefaultMinutes(int minutes) {
        settings.setSnoozeDefaultDuration(minutes);
    }

    /**
     * Sets the alarm for the head of the queue and returns true, or returns false when nothing is
     * queued.
     */
    protected boolean scheduleNext() {
        Pair<Long,NotifModel> peek = snoozeQueue.peek();

        if(peek == null) {
            return false;
        }

        long when = peek.first;
        Intent i = new Intent(appContext, SnoozeBroadcastReceiver.class);
        // The fixed request code and intent give the same PendingIntent on every call, so setting
        // the alarm replaces the one before and at most one is pending.
        PendingIntent pi = PendingIntent.getBroadcast(appContext, 9000, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Cancel it, just in case.
        alarmManager.cancel(pi);
        // From M the alarm may also fire in Doze; from KITKAT set is inexact, so setExact is used;
        // older releases only have set.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, when, pi);
        }
        else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, when, pi);
        }

        return true;
    }

    /**
     * Takes the first entry the queue's iterator returns; with an empty queue it only calls
     * scheduleNext.
     */
    public void fireNext() {
        Iterator<Pair<Long, NotifModel>> i = snoozeQueue.iterator();

        if(i.hasNext()) {
            final Pair<Long, NotifModel> entry = i.next();
            // The entry is removed and TRIGGERED posted right after this call, not from inside the
            // callback; a notification reported missing additionally gets a SnoozeEntry posted.
            // From Android O the system brings the notification back itself.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                SnoozedNotifier.show(appContext, entry.second, new Callback2<Boolean>() {
                    @Override
                    public void accept(Boolean exists) {
                        if(!exists) {
                            notifyRemoved(entry);
                        }
                    }
                });
            }
            i.remove();
            postEvent(SnoozeEvent.EventType.TRIGGERED, entry, null);
        }

        // Runs even when nothing was fired, so the alarm goes on to the next remaining entry.
        scheduleNext();
    }

    /**
     * The alarm target; it fetches the singleton, creating it if needed, and hands control to
     * fireNext.
     */
    public static class SnoozeBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            SnoozeManager.getInstance(context).fireNext();
        }
    }

    /**
     * Payload posted on the bus for each queue change; of leaves previous null, and pair is null
     * for CLEAR.
     */
    public static class SnoozeEvent {
        public Pair<Long,NotifModel> pair, previous;
        public Object extra;

        public enum EventType { ADD, UPDATE, REMOVE, CLEAR, TRIGGERED };
        public EventType type;

        static SnoozeEvent of(EventType type, Pair<Long,NotifModel> pair, Object extra) {
            SnoozeEvent event = new SnoozeEvent();
            event.type = type;
            event.pair = pair;
            event.extra = extra;
            return event;
        }
    }

    /**
     * Posted on its own when the notifier reports that a snoozed notification no longer exists.
     */
    public static class SnoozeEntry {
        public Pair<Long,NotifModel> pair;

        public static SnoozeEntry of(Pair<Long,NotifModel> pair) {
            SnoozeEntry entry = new SnoozeEntry();
            entry.pair = pair;
            return entry;
        }
    }

    /**
     * Orders pairs by wake time, earliest first; pairs with equal times compare as equal whatever
     * their models.
     */
    public static class PairComparator implements Comparator<Pair<Long,NotifModel>> {
        @Override
        public int compare(Pair<Long,NotifModel> lhs, Pair<Long,NotifModel> rhs) {
            return lhs.first.compareTo(rhs.first);
        }
    }


    /**
     * The arguments are final so the Runnable can capture them; the SnoozeEvent is built when the
     * Runnable runs on the main thread.
     */
    protected void postEvent(final SnoozeEvent.EventType type, final Pair<Long,NotifModel> pair, final Object extra) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                getBus().post(SnoozeEvent.of(type, pair, extra));
            }
        });
    }

    /**
     * Like postEvent, but posts a SnoozeEntry rather than a SnoozeEvent, so subscribers tell the
     * two apart by type.
     */
    protected void notifyRemoved(final Pair<Long,NotifModel> pair) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                getBus().post(SnoozeEntry.of(pair));
            }
        });
    }

    /**
     * Every post from this class goes to the one bus that EventBus.getInstance returns.
     */
    protected com.squareup.otto.Bus getBus() {
        return EventBus.getInstance();
    }

}
