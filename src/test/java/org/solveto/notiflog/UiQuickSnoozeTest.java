package org.solveto.notiflog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.solveto.notif.manager.SnoozeManager;
import org.solveto.notif.ui.activities.SnoozeAdvancedActivity;
import org.solveto.notiflog.ScreensTestSupport.SnoozeRecordingListenerShadow;
import org.solveto.notiflog.service.NotifLogNotifService;

/** Issue 5, first point: snoozing from the launcher's history list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp", shadows = SnoozeRecordingListenerShadow.class)
public class UiQuickSnoozeTest {

    NLMainActivity activity;
    StatusBarNotification mail;

    @Before
    public void setUp() throws Exception {
        UiHarness.restartProcess();
        UiHarness.grantAccess();
        SnoozeRecordingListenerShadow.snoozed.clear();
        NotifLogNotifService service = UiHarness.startListener();
        activity = UiHarness.launch().get();
        long now = System.currentTimeMillis();
        mail = UiHarness.sbn("com.example.mail", 1, "Mail", "You have mail", now - 60000, null);
        service.onNotificationPosted(mail);
        service.onNotificationPosted(UiHarness.sbn("com.example.chat", 2, "Chat", "Hello there", now, null));
        UiHarness.waitUntil(() -> UiHarness.indexOf(activity, "com.example.mail") >= 0);
    }

    /** Swipes the mail card left and returns its leave-behind. */
    View swipeMailLeft() {
        UiHarness.swipeLeft(activity, UiHarness.holder(activity, 1, UiHarness.indexOf(activity, "com.example.mail")));
        View leaveBehind = UiHarness.holder(activity, 1, UiHarness.indexOf(activity, "com.example.mail")).itemView.findViewById(R.id.leave_behind);
        assertEquals(View.VISIBLE, leaveBehind.getVisibility());
        return leaveBehind;
    }

    /** The activity the launcher started for a result, built and started as Android would. */
    Intent startedForResult() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(9000, started.requestCode);
        return started.intent;
    }

    void assertAdvancedSnoozeShowsMail(Intent intent) {
        assertEquals(NLSnoozeAdvancedActivity.class.getName(), intent.getComponent().getClassName());
        NLSnoozeAdvancedActivity advanced = Robolectric.buildActivity(NLSnoozeAdvancedActivity.class, intent).setup().get();
        UiHarness.settle();
        assertFalse("notification not found", advanced.isFinishing());
        RecyclerView options = advanced.findViewById(R.id.recyclerview);
        assertTrue(options.getAdapter().getItemCount() > 0);
    }

    void popup(String entry) {
        UiHarness.holder(activity, 1, UiHarness.indexOf(activity, "com.example.mail")).itemView.findViewById(R.id.card_view).performLongClick();
        UiHarness.settle();
        PopupWindow window = shadowOf(UiHarness.app()).getLatestPopupWindow();
        ListView list = UiHarness.find(window.getContentView(), ListView.class);
        int pos = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(list.getAdapter().getItem(i))) pos = i;
        }
        assertTrue(entry, pos >= 0);
        list.performItemClick(null, pos, pos);
        UiHarness.settle();
    }

    @Test
    public void quickOptionSnoozesAndEditOpensEditMode() {
        View leaveBehind = swipeMailLeft();
        Button left = leaveBehind.findViewById(R.id.button_left);
        Button mid = leaveBehind.findViewById(R.id.button_mid);
        Button more = leaveBehind.findViewById(R.id.button_right);
        assertEquals(activity.getResources().getQuantityString(R.plurals.time_minute_short, 10, 10), left.getText().toString());
        assertEquals(activity.getResources().getQuantityString(R.plurals.time_minute_short, 30, 30), mid.getText().toString());
        assertEquals(activity.getString(R.string.notif_item_snooze_more), more.getText().toString());

        long before = System.currentTimeMillis();
        left.performClick();
        UiHarness.settle();

        Long delay = SnoozeRecordingListenerShadow.snoozed.get(mail.getKey());
        assertNotNull(SnoozeRecordingListenerShadow.snoozed.toString(), delay);
        assertTrue(delay > 9 * 60000 && delay <= 10 * 60000);
        assertEquals(1, SnoozeManager.getInstance(activity).getSnoozed().size());
        assertTrue(SnoozeManager.getInstance(activity).getSnoozed().get(0).first >= before + 10 * 60000);
        assertEquals(-1, UiHarness.indexOf(activity, "com.example.mail"));
        assertFalse(UiHarness.historyRows().toString(), UiHarness.historyRows().contains("com.example.mail:0"));
        assertTrue(UiHarness.historyRows().contains("com.example.chat:0"));
        int chat = UiHarness.indexOf(activity, "com.example.chat");
        assertFalse(UiHarness.adapter(activity).ensureCache().isChecked(chat));
        assertEquals(View.VISIBLE, UiHarness.holder(activity, 1, chat).itemView.findViewById(R.id.card_view_container).getVisibility());

        Snackbar.SnackbarLayout bar = UiHarness.snackbar(activity);
        assertNotNull(bar);
        String label = org.solveto.notif.util.SnoozeLabels.getSnoozeLabel(activity,
                new org.solveto.notif.model.SnoozeOption(org.solveto.notif.model.SnoozeOption.Anchor.FROM_NOW, 10));
        assertTrue(UiHarness.text(bar), UiHarness.text(bar).contains(label));
        Button edit = UiHarness.find(bar, Button.class);
        assertEquals(activity.getString(R.string.snoozed_confirm_snackbar_action), edit.getText().toString());
        edit.performClick();
        UiHarness.settle();
        Intent intent = startedForResult();
        assertTrue(SnoozeAdvancedActivity.isEditIntent(intent));
        assertAdvancedSnoozeShowsMail(intent);
    }

    @Test
    public void popupSnoozeAndMoreOpenTheAdvancedScreen() {
        popup(activity.getString(R.string.notif_view_dialog_option_snooze));
        Intent intent = startedForResult();
        assertFalse(SnoozeAdvancedActivity.isEditIntent(intent));
        assertAdvancedSnoozeShowsMail(intent);

        View leaveBehind = swipeMailLeft();
        leaveBehind.findViewById(R.id.button_right).performClick();
        UiHarness.settle();
        intent = startedForResult();
        assertFalse(SnoozeAdvancedActivity.isEditIntent(intent));
        assertAdvancedSnoozeShowsMail(intent);
        assertTrue(SnoozeRecordingListenerShadow.snoozed.isEmpty());
    }

    @Test
    public void popupAdvancedOpensTheAppSettings() {
        shadowOf(UiHarness.app()).clearNextStartedActivities();
        popup(activity.getString(R.string.notif_view_dialog_option_advanced));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(NLAdvancedAppSettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.example.mail", intent.getStringExtra("pkg"));
        NLAdvancedAppSettingsActivity settings = Robolectric.buildActivity(NLAdvancedAppSettingsActivity.class, intent).setup().get();
        UiHarness.settle();
        assertFalse(settings.isFinishing());
    }
}
