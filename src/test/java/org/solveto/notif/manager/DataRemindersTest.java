package org.solveto.notif.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.solveto.notiflog.NLProVersionReminderActivity;
import org.solveto.notiflog.NLSettingsActivity;
import org.solveto.notiflog.NotifLogReminders;
import org.solveto.notiflog.TestApp;

/**
 * The pro version reminder: screens add to the "pro_ver" count in RateLimiter and, once the count
 * passes the limit, the exceeded event reaches NotifLogReminders, which opens the reminder screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRemindersTest {

    @Before
    public void setUp() throws Exception {
        TestApp.restart();
    }

    @Test
    public void passingTheLimitOpensTheReminderOnce() {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = host.get();
        NotifLogReminders reminders = NotifLogReminders.getInstance(activity);
        reminders.register(activity);
        reminders.onResume();

        // The settings screen adds 10 per visit against a limit of 100: ten visits reach it,
        // the eleventh passes it.
        Object settingsScreen = Robolectric.buildActivity(NLSettingsActivity.class).get();
        for (int i = 0; i < 10; i++) {
            reminders.onTargetChanged(settingsScreen);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        reminders.onTargetChanged(settingsScreen);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(NLProVersionReminderActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(Settings2.getInstance(RuntimeEnvironment.getApplication()).getLastReminderShownTime("pro_ver") > 0);

        // The count starts again after the reminder was shown.
        reminders.onTargetChanged(settingsScreen);
        assertNull(shadowOf(activity).getNextStartedActivity());
        reminders.unregister(activity);
    }
}
