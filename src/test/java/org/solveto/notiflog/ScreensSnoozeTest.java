/*
 * Tests NLSnoozeAdvancedActivity and the snooze path behind it. setUp restarts the app, grants
 * listener access, starts the listener and posts one mail notification (tag "inbox", id 7), whose
 * HISTORY model every test snoozes. SnoozeRecordingListenerShadow records, keyed by notification
 * key, the snooze delays the listener is asked for. The tests cover picking an option, adding one
 * through the time dialog, quick select and delete from a long press, the missing-access snackbar,
 * and the alarm-and-repost path taken below O.
 */
package org.solveto.notiflog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v4.util.Pair;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.solveto.lib.spam.manager.bus.EventBus;
import org.solveto.lib.spam.model.NotifModel;
import org.solveto.lib.spam.util.NotificationUtils;
import org.solveto.notif.AppResources;
import org.solveto.notif.R;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notif.manager.Settings2;
import org.solveto.notif.manager.SnoozeManager;
import org.solveto.notif.model.SnoozeOption;
import org.solveto.notiflog.TestApp.SnoozeRecordingListenerShadow;
import org.solveto.notiflog.service.NotifLogNotifService;

/**
 * Issue 5: the advanced snooze screen, its options, and the below-O repost path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SnoozeRecordingListenerShadow.class)
public class ScreensSnoozeTest {

    NLApplication app;
    NotifLogNotifService service;
    /**
     * HISTORY entry of the posted notification; the screen is opened for it and the snooze results
     * are checked against it.
     */
    NotifModel model;

    @Before
    public void setUp() throws Exception {
        app = TestApp.restart();
        TestApp.grantAccess();
        service = TestApp.startListener();
        long now = System.currentTimeMillis();
        TestApp.post(service, TestApp.sbn("com.example.mail", 7, "inbox",
                TestApp.builder("Mail", "Mail text").setWhen(now).build(), now));
        model = NotifManager.getInstance(app).getNotifs(NotifManager.NotifBucket.HISTORY).get(0);
    }

    /**
     * Opens the screen for the HISTORY model; each test gets its own instance.
     */
    private NLSnoozeAdvancedActivity open() {
        return TestApp.openAdvancedSnooze(
                NLSnoozeAdvancedActivity.createIntent(app, model, NotifManager.NotifBucket.HISTORY, false));
    }

    /**
     * Finds an option row by the label it shows, for example "30 minutes".
     */
    private View row(NLSnoozeAdvancedActivity activity, String label) {
        return TestApp.optionRow(activity, label);
    }

    @Test
    public void tapOptionSnoozesThroughTheListener() {
        NLSnoozeAdvancedActivity activity = open();

        CardView card = activity.findViewById(AppResources.IdRes.card_view);
        assertEquals(View.VISIBLE, card.getVisibility());
        RecyclerView rv = activity.findViewById(AppResources.IdRes.recyclerview);
        assertEquals(7, rv.getAdapter().getItemCount()); // six saved options and "add"

        // Tapping 30 minutes must ask the listener to snooze the model's key.
        row(activity, "30 minutes").performClick();

        Long delay = SnoozeRecordingListenerShadow.snoozed.get(model.getKey());
        assertNotNull(delay);
        // The recorded delay must be within 5 s of 30 × 60 × 1000 = 1,800,000 ms, allowing for
        // time that passes during the test.
        assertTrue(Math.abs(delay - 30 * 60 * 1000L) < 5000);
        // The screen sets this result code when an option is picked, and the result intent carries
        // the picked option under snooze_opt.
        assertEquals(9001, shadowOf(activity).getResultCode());
        assertEquals(new SnoozeOption(SnoozeOption.Anchor.FROM_NOW, 30),
                shadowOf(activity).getResultIntent().getParcelableExtra("snooze_opt"));
        assertTrue(activity.isFinishing());
        // SnoozeManager also keeps the snoozed model, as the second value of its first entry.
        assertEquals(model, SnoozeManager.getInstance(app).getSnoozed().get(0).second);
    }

    @Test
    public void addOptionThroughTheTimeDialog() {
        NLSnoozeAdvancedActivity activity = open();

        // The row labelled activity_snooze_adv_add_new_snooze_option opens the time dialog.
        row(activity, app.getString(R.string.activity_snooze_adv_add_new_snooze_option)).performClick();
        TestApp.idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(AppResources.IdRes.timePicker);
        // 0 hours and 45 minutes become a FROM_NOW option of 45 minutes once the positive button
        // is pressed.
        picker.setHour(0);
        picker.setMinute(45);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();

        SnoozeOption added = new SnoozeOption(SnoozeOption.Anchor.FROM_NOW, 45);
        assertTrue(Settings2.getInstance(app).getSnoozeOptions().contains(added));
        // Seven rows before, eight after: the added option joins the saved ones ahead of the add
        // row.
        assertEquals(8, ((RecyclerView) activity.findViewById(AppResources.IdRes.recyclerview))
                .getAdapter().getItemCount());
    }

    @Test
    public void longPressMarksQuickSelectAndDeletes() {
        NLSnoozeAdvancedActivity activity = open();

        row(activity, "1 hour").performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = ((android.support.v7.app.AlertDialog) dialog).getListView();
        // Item 0 of the long-press menu is quick select; marking 1 hour adds 60 minutes after the
        // 30 minutes already there.
        items.performItemClick(null, 0, 0); // quick select
        TestApp.idle();
        assertEquals(Arrays.asList(new SnoozeOption(SnoozeOption.Anchor.FROM_NOW, 30),
                        new SnoozeOption(SnoozeOption.Anchor.FROM_NOW, 60)),
                Settings2.getInstance(app).getSnoozeQuickSelect());

        // Item 1 is delete; removing 2 hours (120 minutes) leaves 5 of the six saved options.
        row(activity, "2 hours").performLongClick();
        dialog = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getListView().performItemClick(null, 1, 1); // delete
        TestApp.idle();
        assertFalse(Settings2.getInstance(app).getSnoozeOptions()
                .contains(new SnoozeOption(SnoozeOption.Anchor.FROM_NOW, 120)));
        assertEquals(5, Settings2.getInstance(app).getSnoozeOptions().size());
    }

    @Test
    public void deletingAQuickOptionDropsItFromQuickSelect() {
        NLSnoozeAdvancedActivity activity = open();
        SnoozeOption thirty = new SnoozeOption(SnoozeOption.Anchor.FROM_NOW, 30);
        assertTrue(Settings2.getInstance(app).getSnoozeQuickSelect().contains(thirty));

        // Deleting an option that is also in quick select must remove it from quick select too,
        // not only from the saved options.
        row(activity, "30 minutes").performLongClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // delete
        TestApp.idle();

        assertFalse(Settings2.getInstance(app).getSnoozeQuickSelect().contains(thirty));
    }

    @Test
    public void withoutAccessTheScreenAsksForIt() {
        // Overwrites the secure setting that names the enabled notification listeners, leaving
        // this app out of it.
        android.provider.Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        NLSnoozeAdvancedActivity activity = open();
        // Advances the main looper by 300 ms so that work the screen scheduled for later has run
        // before the snackbar is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));

        View bar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Allow Notification Log to read notifications", ((TextView) bar).getText().toString());
        TextView action = activity.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("Enable", action.getText().toString());
        // Enable must start the same action that NotificationUtils.listenerSettingsIntent()
        // builds.
        action.performClick();
        assertEquals(NotificationUtils.listenerSettingsIntent().getAction(),
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Below O (the branch is taken by faking SDK_INT): the snooze sets the alarm, the alarm's
     * broadcast reaches SnoozeBroadcastReceiver, which reposts the stored notification tagged "sno_";
     * a failed repost reaches NLApplication, which posts the generic snoozed notification.
     */
    @Test
    public void belowOTheAlarmRepostsAndFailureShowsGeneric() throws Exception {
        // Kept so that the finally block restores the real SDK_INT even if an assertion fails, and
        // later code sees the true level.
        int sdk = Build.VERSION.SDK_INT;
        // N_MR1 is below O, which selects the alarm branch.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            // Ten minutes from now: the alarm must be due at about now + 600000 ms, again with 5 s
            // of slack.
            SnoozeManager.getInstance(app).snoozeMinutes(10, model, null);
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            assertNotNull(alarm);
            assertTrue(Math.abs(alarm.getTriggerAtMs() - (System.currentTimeMillis() + 600000)) < 5000);

            // Fires the alarm's PendingIntent by hand, which delivers its broadcast.
            alarm.operation.send();
            // Once the receiver handles the broadcast, the snoozed list empties and the
            // notification is reposted under "sno_" + "inbox", still with id 7.
            TestApp.waitFor(() -> SnoozeManager.getInstance(app).getSnoozed().isEmpty());
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            TestApp.waitFor(() -> shadowOf(nm).getNotification("sno_inbox", 7) != null);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // Run with the real SDK_INT restored; the generic notification must appear under the
        // original tag inbox and id 7, not under the sno_ tag.
        EventBus.getInstance().post(SnoozeManager.SnoozeEntry.of(Pair.create(0L, model)));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        TestApp.waitFor(() -> shadowOf(nm).getNotification("inbox", 7) != null);
        Notification generic = shadowOf(nm).getNotification("inbox", 7);
        // The generic notification is recognised by its text, the generic_snoozed_notif_label
        // string.
        assertEquals(app.getString(R.string.generic_snoozed_notif_label),
                generic.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
