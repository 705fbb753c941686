/*
 * Tests the pro-version reminder. count() reads the "pro_ver" counter straight out of
 * RateLimiter's private entries map. The first test opens screens one after another and checks
 * that each adds its weight. It then checks that NLMainActivity starts
 * NLProVersionReminderActivity on resume once the counter is high enough, that the counter resets
 * to 0, and that a second pass within the window starts no reminder. The second test checks the
 * reminder's title, the text of its three buttons and what each button starts.
 */
package org.solveto.notiflog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.solveto.lib.spam.model.NotifModel;
import org.solveto.notif.AppResources;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notif.manager.RateLimiter;
import org.solveto.notiflog.service.NotifLogNotifService;

/**
 * Issue 11, pro-version reminder: the "pro_ver" weights of the screens, the reminder over the
 * current activity once past the limit, and the reminder screen's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensProVersionReminderTest {

    NLApplication app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.restart();
    }

    /**
     * Reflection is needed because entries is private; the map is keyed by limiter name, and count
     * belongs to RateLimitEntry.
     */
    private int count() throws Exception {
        Field entries = RateLimiter.class.getDeclaredField("entries");
        entries.setAccessible(true);
        Object entry = ((Map<?, ?>) entries.get(RateLimiter.getInstance(app))).get("pro_ver");
        return ((RateLimiter.RateLimitEntry) entry).count;
    }

    @Test
    public void screensAddTheirWeightAndTheReminderOpensOnceInItsWindow() throws Exception {
        // Access plus one stored notification give the main screen content and give the snooze
        // screen a model to open with.
        TestApp.grantAccess();
        NotifLogNotifService service = TestApp.startListener();
        TestApp.post(service, TestApp.sbn("com.example.mail", 1, "Mail", "Mail text",
                System.currentTimeMillis()));
        NotifModel model = NotifManager.getInstance(app).getNotifs(NotifManager.NotifBucket.HISTORY).get(0);

        // The main screen itself adds nothing: the count is still 0 after it is set up and paused.
        ActivityController<NLMainActivity> main = Robolectric.buildActivity(NLMainActivity.class).setup();
        TestApp.idle();
        // Paused here so that its later resume is where the reminder check is observed.
        main.pause();
        assertEquals(0, count());

        // Weights read off the counts: NLSnoozedActivity 1, NLSnoozeAdvancedActivity 1 (1 to 2),
        // NLAdvancedAppSettingsActivity 5 (2 to 7), NLIgnoreAppActivity 5 (7 to 12) and
        // NLSettingsActivity 10 (12 to 22).
        Robolectric.buildActivity(NLSnoozedActivity.class).setup();
        assertEquals(1, count());
        Robolectric.buildActivity(NLSnoozeAdvancedActivity.class, NLSnoozeAdvancedActivity.createIntent(
                app, model, NotifManager.NotifBucket.HISTORY, false)).setup();
        assertEquals(2, count());
        Robolectric.buildActivity(NLAdvancedAppSettingsActivity.class,
                NLAdvancedAppSettingsActivity.createIntent(app, "com.example.mail", false, true)).setup();
        assertEquals(7, count());
        Robolectric.buildActivity(NLIgnoreAppActivity.class).create();
        assertEquals(12, count());
        Robolectric.buildActivity(NLSettingsActivity.class).create();
        assertEquals(22, count());
        TestApp.idle();

        // Sixteen more NLIgnoreAppActivity creations at 5 each: 22 + 16 × 5 = 102.
        for (int i = 0; i < 16; i++) {
            Robolectric.buildActivity(NLIgnoreAppActivity.class).create();
        }
        assertEquals(102, count());
        // Empties the queue of started activities, so the next one read can only come from this
        // resume.
        shadowOf(main.get()).clearNextStartedActivities();
        main.resume();

        Intent reminder = shadowOf(main.get()).getNextStartedActivity();
        assertNotNull(reminder);
        assertEquals(NLProVersionReminderActivity.class.getName(), reminder.getComponent().getClassName());
        // Opening the reminder resets the counter to 0.
        assertEquals(0, count());

        // past the limit again, but within the window: no second reminder
        main.pause();
        // 21 creations at 5 each bring the counter from 0 to 105.
        for (int i = 0; i < 21; i++) {
            Robolectric.buildActivity(NLIgnoreAppActivity.class).create();
        }
        assertTrue(count() > 100);
        main.resume();
        // No start this time, because the reminder already opened within its window.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void reminderScreenShowsItsTextAndButtons() {
        ActivityController<NLProVersionReminderActivity> controller = Robolectric.buildActivity(
                NLProVersionReminderActivity.class, NLProVersionReminderActivity.createIntent(app)).setup();
        NLProVersionReminderActivity activity = controller.get();

        assertEquals("Enjoying Notification Log?",
                ((TextView) activity.findViewById(AppResources.IdRes.title)).getText().toString());
        // button1 to button3 are the framework's standard dialog button ids, used here for Rate,
        // Share and Not now.
        Button rate = activity.findViewById(android.R.id.button1);
        Button share = activity.findViewById(android.R.id.button2);
        Button later = activity.findViewById(android.R.id.button3);
        assertEquals("Rate", rate.getText().toString());
        assertEquals("Share", share.getText().toString());
        assertEquals("Not now", later.getText().toString());

        // Rate opens the store page for this package with ACTION_VIEW and finishes the reminder.
        rate.performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertTrue(activity.isFinishing());

        // A new reminder screen is used for each button, since Rate has already finished the first
        // one.
        NLProVersionReminderActivity second = Robolectric.buildActivity(
                NLProVersionReminderActivity.class, NLProVersionReminderActivity.createIntent(app)).setup().get();
        second.findViewById(android.R.id.button2).performClick();
        Intent chooser = shadowOf(second).getNextStartedActivity();
        // Share starts a chooser that wraps an ACTION_SEND intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());

        NLProVersionReminderActivity third = Robolectric.buildActivity(
                NLProVersionReminderActivity.class, NLProVersionReminderActivity.createIntent(app)).setup().get();
        third.findViewById(android.R.id.button3).performClick();
        // Not now starts nothing and only finishes the screen.
        assertNull(shadowOf(third).getNextStartedActivity());
        assertTrue(third.isFinishing());
    }
}
