/*
 * Tests snoozing the mail card from the launcher list. A left swipe shows a leave-behind with two
 * quick options (10 and 30 minutes) and a More button. A quick option snoozes at once through the
 * listener, and the SnoozeRecordingListenerShadow records the delay under the notification key. It
 * also removes the card and its history row and shows a snackbar whose Edit action opens the
 * advanced snooze screen in edit mode. The popup's Snooze entry and the More button open the same
 * screen without edit mode and snooze nothing. The popup's Advanced entry opens the app settings
 * screen for the package.
 */
package org.solveto.notiflog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.solveto.notif.manager.SnoozeManager;
import org.solveto.notif.ui.activities.SnoozeAdvancedActivity;
import org.solveto.notiflog.TestApp.SnoozeRecordingListenerShadow;

/** Issue 5, first point: snoozing from the launcher's history list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp", shadows = SnoozeRecordingListenerShadow.class)
public class UiQuickSnoozeTest {

    NLMainActivity activity;
    /**
     * A StatusBarNotification key is built from user, package, id and tag, not from post time, so
     * a fresh copy matches the card already in the list.
     */
    StatusBarNotification mail;

    @Before
    public void setUp() throws Exception {
        activity = TestApp.launchWithMailAndChat();
        mail = TestApp.mailNotification(System.currentTimeMillis()); // the mail card's, for its key
    }

    /** Swipes the mail card left and returns its leave-behind. */
    View swipeMailLeft() {
        // The holder is looked up again after the swipe, by the package's current index, before
        // its leave_behind is read.
        TestApp.swipeLeft(activity, TestApp.holder(activity, 1, TestApp.indexOf(activity, "com.example.mail")));
        View leaveBehind = TestApp.holder(activity, 1, TestApp.indexOf(activity, "com.example.mail")).itemView.findViewById(R.id.leave_behind);
        assertEquals(View.VISIBLE, leaveBehind.getVisibility());
        return leaveBehind;
    }

    /** The activity the launcher started for a result, built and started as Android would. */
    Intent startedForResult() {
        // Takes the next start-for-result from the shadow, so each call consumes one start and a
        // second call sees only later starts.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(9000, started.requestCode);
        return started.intent;
    }

    void assertAdvancedSnoozeShowsMail(Intent intent) {
        assertEquals(NLSnoozeAdvancedActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the advanced screen from the very intent the launcher sent, through setup
        // (create, start, resume), as Android would start it.
        NLSnoozeAdvancedActivity advanced = Robolectric.buildActivity(NLSnoozeAdvancedActivity.class, intent).setup().get();
        TestApp.settle();
        // A finishing activity here means the screen could not resolve the notification from the
        // intent.
        assertFalse("notification not found", advanced.isFinishing());
        assertEquals("com.example.mail", SnoozeAdvancedActivity.findModel(advanced, intent).getPackageName());
    }

    void popup(String entry) {
        TestApp.popup(activity, 1, TestApp.indexOf(activity, "com.example.mail"), entry);
    }

    @Test
    public void quickOptionSnoozesAndEditOpensEditMode() {
        View leaveBehind = swipeMailLeft();
        Button left = leaveBehind.findViewById(R.id.button_left);
        Button mid = leaveBehind.findViewById(R.id.button_mid);
        Button more = leaveBehind.findViewById(R.id.button_right);
        // The left and middle buttons are labelled with the short plural form for 10 and 30
        // minutes, and the right one is the More entry.
        assertEquals(activity.getResources().getQuantityString(R.plurals.time_minute_short, 10, 10), left.getText().toString());
        assertEquals(activity.getResources().getQuantityString(R.plurals.time_minute_short, 30, 30), mid.getText().toString());
        assertEquals(activity.getString(R.string.notif_item_snooze_more), more.getText().toString());

        // Taken before the click as the lower bound for the snooze time. Between this moment and
        // the click the time only advances.
        long before = System.currentTimeMillis();
        left.performClick();
        TestApp.settle();

        Long delay = SnoozeRecordingListenerShadow.snoozed.get(mail.getKey());
        assertNotNull(SnoozeRecordingListenerShadow.snoozed.toString(), delay);
        // The delay is computed after the click, so a little under 10 minutes has to remain. For
        // example, a snooze recorded 2 seconds after the click gives 598000 ms, which is within
        // (540000, 600000].
        assertTrue(delay > 9 * 60000 && delay <= 10 * 60000);
        assertEquals(1, SnoozeManager.getInstance(activity).getSnoozed().size());
        // The stored entry's first value is the target time, which must be at least 10 minutes
        // after the time taken before the click.
        assertTrue(SnoozeManager.getInstance(activity).getSnoozed().get(0).first >= before + 10 * 60000);
        assertEquals(-1, TestApp.indexOf(activity, "com.example.mail"));
        assertFalse(TestApp.historyRows().toString(), TestApp.historyRows().contains("com.example.mail:0"));
        assertTrue(TestApp.historyRows().contains("com.example.chat:0"));
        int chat = TestApp.indexOf(activity, "com.example.chat");
        // The chat card must be unchecked and visible, so the swipe and snooze on mail left its
        // neighbour untouched.
        assertFalse(TestApp.adapter(activity).getModelSection().isChecked(chat));
        assertEquals(View.VISIBLE, TestApp.holder(activity, 1, chat).itemView.findViewById(R.id.card_view_container).getVisibility());

        Snackbar.SnackbarLayout bar = TestApp.snackbar(activity);
        assertNotNull(bar);
        // The snackbar shows the same label that SnoozeLabels builds for a 10-minute from-now
        // option.
        String label = org.solveto.notif.util.SnoozeLabels.getSnoozeLabel(activity,
                new org.solveto.notif.model.SnoozeOption(org.solveto.notif.model.SnoozeOption.Anchor.FROM_NOW, 10));
        assertTrue(TestApp.text(bar), TestApp.text(bar).contains(label));
        Button edit = TestApp.find(bar, Button.class);
        assertEquals(activity.getString(R.string.snoozed_confirm_snackbar_action), edit.getText().toString());
        edit.performClick();
        TestApp.settle();
        Intent intent = startedForResult();
        assertTrue(SnoozeAdvancedActivity.isEditIntent(intent));
        assertAdvancedSnoozeShowsMail(intent);
    }

    @Test
    public void popupSnoozeAndMoreOpenTheAdvancedScreen() {
        // Opening the screen from the popup is a plain snooze, not an edit of an existing one.
        popup(activity.getString(R.string.notif_view_dialog_option_snooze));
        Intent intent = startedForResult();
        assertFalse(SnoozeAdvancedActivity.isEditIntent(intent));
        assertAdvancedSnoozeShowsMail(intent);

        View leaveBehind = swipeMailLeft();
        // The right button is More, which takes the same path as the popup's Snooze entry.
        leaveBehind.findViewById(R.id.button_right).performClick();
        TestApp.settle();
        intent = startedForResult();
        assertFalse(SnoozeAdvancedActivity.isEditIntent(intent));
        assertAdvancedSnoozeShowsMail(intent);
        // Neither path snoozes anything by itself; only the advanced screen would.
        assertTrue(SnoozeRecordingListenerShadow.snoozed.isEmpty());
    }

    @Test
    public void popupAdvancedOpensTheAppSettings() {
        // Clears earlier starts so the assert sees only what the Advanced entry starts.
        shadowOf(TestApp.app()).clearNextStartedActivities();
        popup(activity.getString(R.string.notif_view_dialog_option_advanced));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(NLAdvancedAppSettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The settings screen receives the package through the pkg extra.
        assertEquals("com.example.mail", intent.getStringExtra("pkg"));
    }
}
