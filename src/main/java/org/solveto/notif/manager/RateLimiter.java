/*
 * Counts events per string key and reports when a key's count passes its limit. The time window
 * starts at a reset time that is saved in Settings2 for each key. Callers register a key once,
 * then increment it. Each increment that leaves the entry exceeded posts a RateLimitExceededEvent
 * on the bus, and reset clears the count and saves the current time. For a key that was never
 * registered, increment and reset do nothing and isLimitExceeded returns false.
 */
package org.solveto.notif.manager;

import android.content.Context;

import java.util.HashMap;

/**
 * Rate limiting of certain events.
 */
public class RateLimiter {

    private static RateLimiter instance;

    public static RateLimiter getInstance(Context context) {
        if (instance == null) {
            instance = new RateLimiter(context);
        }
        return instance;
    }

    /**
     * This is an inner (non-static) class because its constructor and resetCount use the outer
     * class's settings field.
     */
    public class RateLimitEntry {
        public String key;
        public int count = 0;
        public int limit;
        public long lastReset = 0;
        //7days window default
        public long windowMillis = 7*24*60*60*1000;

        public RateLimitEntry(String key, int count, int limit, long windowMillis) {
            this.key = key;
            this.count = count;
            this.limit = limit;
            this.windowMillis = windowMillis;
            // Settings2 returns 0 when no time is saved, which puts the window start far in the
            // past.
            this.lastReset = settings.getLastReminderShownTime(key);
        }

        public boolean addAndCheck(int incr) {
            count += incr;
            return isExceeded();
        }

        public boolean isExceeded() {
            // An entry is exceeded only when the whole window since lastReset has passed and count
            // is above limit. Example with limit 3 and a 7-day window, lastReset 8 days ago:
            // counts 1 to 3 give false, and 4 or more give true. With lastReset 2 days ago it
            // stays false whatever the count.
            return !isWithinWindow() && count > limit;
        }

        private boolean isWithinWindow() {
            return (System.currentTimeMillis() - lastReset) < windowMillis;
        }

        public void resetCount() {
            count = 0;
            lastReset = System.currentTimeMillis();
            // Saving the time lets an entry created after a restart read it back in its
            // constructor; the count itself is not saved.
            settings.setLastReminderShownTime(key, lastReset);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RateLimitEntry that = (RateLimitEntry) o;

            // Entries compare and hash by key alone.
            return key != null ? key.equals(that.key) : that.key == null;

        }

        @Override
        public int hashCode() {
            return key != null ? key.hashCode() : 0;
        }
    }

    public static class RateLimitExceededEvent {
        public RateLimitEntry entry;
        public RateLimitExceededEvent(RateLimitEntry entry) {
            this.entry = entry;
        }
    }


    Context context;
    Settings2 settings;
    com.squareup.otto.Bus bus;
    HashMap<String, RateLimitEntry> entries = new HashMap<String, RateLimitEntry>();

    public RateLimiter(Context context) {
        this.context = context;
        settings = Settings2.getInstance(this.context);
        bus = org.solveto.lib.spam.manager.bus.EventBus.getInstance();
    }

    public void register(String key, int initialCount, int limit, long windowMillis) {
        // A second register call for an existing key is ignored, so the entry keeps its first
        // count, limit and window.
        if (!entries.containsKey(key)) {
            RateLimitEntry entry = new RateLimitEntry(key, initialCount, limit, windowMillis);
            entries.put(key, entry);
        }
    }

    public void increment(String key, int incrAmount) {
        if (entries.containsKey(key)) {
            RateLimitEntry entry = entries.get(key);
            if (entry.addAndCheck(incrAmount)) {
                // The event is posted on the calling thread, and on every increment while the
                // entry stays exceeded, not only the first time it crosses the limit.
                bus.post(new RateLimitExceededEvent(entry));
            }
        }
    }

    public boolean isLimitExceeded(String key) {
        return entries.containsKey(key) && entries.get(key).isExceeded();
    }

    public void reset(String key) {
        if (entries.containsKey(key)) {
            entries.get(key).resetCount();
        }
    }
}
