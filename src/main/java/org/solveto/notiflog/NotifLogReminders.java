/*
 * Drives a pro-version reminder from a single rate-limited counter keyed "pro_ver". showReminder
 * registers the counter, and showReminderFor adds weight when the object given is one of five
 * activity types. attach launches the reminder activity if the limit is already exceeded, and a
 * limit-exceeded event for that key does the same. Launching resets the counter, but only when a
 * current activity exists.
 */
package org.solveto.notiflog;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.squareup.otto.Subscribe;

import org.solveto.lib.spam.util.ActivityLauncher;
import org.solveto.notif.manager.RateLimiter;

public class NotifLogReminders extends AbstractNotifLogReminders {

    /**
     * Lazily created; the context from the first call is the one kept, and later contexts are
     * ignored.
     */
    private static NotifLogReminders instance;
    public static NotifLogReminders getInstance(Context context) {
        if(instance == null) {
            instance = new NotifLogReminders(context);
        }
        return instance;
    }

    public NotifLogReminders(Context context) {
        super(context);
    }

    @Override
    protected void showReminder() {
        // Registers the counter with the values 0 and 100 and a span of four weeks in
        // milliseconds.
        getReminderManager().register("pro_ver", 0, 100, DateUtils.WEEK_IN_MILLIS*4);
    }

    @Override
    protected void showReminderFor(Object receiver) {
        RateLimiter rm = getReminderManager();

        // Settings screens weigh more. Two visits to NLSettingsActivity and one to
        // NLIgnoreAppActivity add 10 + 10 + 5 = 25; any other receiver adds nothing.
        if(receiver instanceof NLSnoozedActivity) {
            rm.increment("pro_ver", 1);
        } else if (receiver instanceof NLSnoozeAdvancedActivity) {
            rm.increment("pro_ver", 1);
        } else if (receiver instanceof NLAdvancedAppSettingsActivity) {
            rm.increment("pro_ver", 5);
        } else if (receiver instanceof NLIgnoreAppActivity) {
            rm.increment("pro_ver", 5);
        } else if (receiver instanceof NLSettingsActivity) {
            rm.increment("pro_ver", 10);
        }

    }

    @Override
    protected void attach() {
        if(getReminderManager().isLimitExceeded("pro_ver")) {
            showProVersionReminder();
        }
    }

    @Override
    protected void detach() {

    }

    @Override
    public boolean isReminderEnabled() {
        return true;
    }

    private void showProVersionReminder() {
        Activity activity = getActivity();
        if(activity != null) {
            // With no activity nothing is reset, so the counter stays exceeded and the next attach
            // tries again.
            getReminderManager().reset("pro_ver");
            ActivityLauncher.launch(activity,
                    NLProVersionReminderActivity.createIntent(activity));
        }
    }

    // Otto finds handlers only in the registered class itself, not in its superclass.
    @Subscribe
    @Override
    public void onReminderEvent(RateLimiter.RateLimitExceededEvent event) {
        super.onReminderEvent(event);
    }

    @Override
    protected void handleReminderEvent(RateLimiter.RateLimitExceededEvent data) {
        // Limit events for any other key are ignored.
        if(TextUtils.equals(data.entry.key, "pro_ver")) {
            showProVersionReminder();
        }
    }

}
