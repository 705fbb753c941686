/*
 * Checks the screen that lists snoozed notifications, against three notifications posted through
 * the listener and snoozed from the advanced snooze screen. setUp restarts the app, posts mail,
 * chat and news, finds their stored models in the HISTORY bucket and snoozes each for a different
 * span. Each test then opens NLSnoozedActivity, lays out its list and reads the adapter's pairs of
 * wake time and model. The tests cover the wake-time order and label, cancelling one with a swipe,
 * clearing all with the fab, and a long-press edit whose result is handed back by hand.
 */
package org.solveto.notiflog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.solveto.lib.spam.model.NotifModel;
import org.solveto.notif.AppResources;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notif.manager.Settings2;
import org.solveto.notif.manager.SnoozeManager;
import org.solveto.notif.ui.activities.SnoozeAdvancedActivity;
import org.solveto.notif.ui.adapter.SnoozedNotifAdapter;
import org.solveto.notif.ui.view.NotifListView;
import org.solveto.notiflog.TestApp.SnoozeRecordingListenerShadow;
import org.solveto.notiflog.service.NotifLogNotifService;

/**
 * Issue 6: the snoozed notifications screen over three notifications snoozed from the list for
 * 1 hour, 10 minutes and 30 minutes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SnoozeRecordingListenerShadow.class)
public class ScreensSnoozedTest {

    NLApplication app;
    /**
     * Set by the HISTORY scan in setUp by package name; the tests compare them with the adapter's
     * models by equals.
     */
    NotifModel mail, chat, news; // snoozed for 60, 10 and 30 minutes

    @Before
    public void setUp() throws Exception {
        // restart comes first, so singletons and bus handlers left by an earlier test do not reach
        // this one.
        app = TestApp.restart();
        TestApp.grantAccess();
        NotifLogNotifService service = TestApp.startListener();
        // The three post times differ by a millisecond each, and post waits until history has
        // grown, so each notification is stored before the next is posted.
        long now = System.currentTimeMillis();
        TestApp.post(service, TestApp.sbn("com.example.mail", 1, "Mail", "Mail text", now));
        TestApp.post(service, TestApp.sbn("com.example.chat", 2, "Chat", "Chat text", now + 1));
        TestApp.post(service, TestApp.sbn("com.example.news", 3, "News", "News text", now + 2));
        // The stored models are taken from the manager rather than built here, so they equal what
        // the snoozed screen's adapter holds.
        for (NotifModel m : NotifManager.getInstance(app).getNotifs(NotifManager.NotifBucket.HISTORY)) {
            if (m.getPackageName().equals("com.example.mail")) mail = m;
            if (m.getPackageName().equals("com.example.chat")) chat = m;
            if (m.getPackageName().equals("com.example.news")) news = m;
        }
        // The snooze order differs from the wake order: wakes land near now+60, now+10 and now+30
        // minutes, so the screen should list chat, news, mail.
        snooze(mail, "1 hour");
        snooze(chat, "10 minutes");
        snooze(news, "30 minutes");
    }

    /**
     * Builds the intent the list's snooze action would send for the HISTORY bucket, opens the
     * advanced screen, clicks the row with this label, then idles so the main-thread work the
     * click posted runs.
     */
    private void snooze(NotifModel model, String option) {
        TestApp.optionRow(TestApp.openAdvancedSnooze(NLSnoozeAdvancedActivity.createIntent(
                app, model, NotifManager.NotifBucket.HISTORY, false)), option).performClick();
        TestApp.idle();
    }

    /**
     * Laying the list out at 1080x3000 creates its child views, which getChildAt and
     * findViewHolderForAdapterPosition need.
     */
    private RecyclerView list(NLSnoozedActivity activity) {
        RecyclerView rv = activity.findViewById(AppResources.IdRes.recyclerview);
        TestApp.layout(rv);
        return rv;
    }

    /**
     * Each adapter item is a pair whose second is the model; its first, the wake time, is read
     * separately by the label test.
     */
    private List<NotifModel> shown(RecyclerView rv) {
        SnoozedNotifAdapter adapter = (SnoozedNotifAdapter) rv.getAdapter();
        List<NotifModel> models = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            models.add(adapter.getItem(i).second);
        }
        return models;
    }

    private ActivityController<NLSnoozedActivity> openSnoozed() {
        // setup runs create, start and resume; idle then runs what those posted to the main
        // looper.
        ActivityController<NLSnoozedActivity> controller = Robolectric.buildActivity(NLSnoozedActivity.class).setup();
        TestApp.idle();
        return controller;
    }

    @Test
    public void showsSnoozedInWakeTimeOrderWithLabel() {
        NLSnoozedActivity activity = openSnoozed().get();
        RecyclerView rv = list(activity);

        // Ascending wake time: chat (10 min), news (30 min), mail (60 min).
        assertEquals(java.util.Arrays.asList(chat, news, mail), shown(rv));
        long wake = ((SnoozedNotifAdapter) rv.getAdapter()).getItem(0).first;
        // The expected text follows the 24-hour setting: a wake at 14:05 gives "14:05" with HH:mm,
        // or "2:05 PM" with K:mm a.
        String time = new SimpleDateFormat(Settings2.getInstance(app).isHourOfDayTime() ? "HH:mm" : "K:mm a")
                .format(new Date(wake));
        TextView label = rv.getChildAt(0).findViewById(AppResources.IdRes.snooze_time);
        assertEquals("Snoozed until " + time, label.getText().toString());
    }

    @Test
    public void swipeCancelsOne() throws Exception {
        NLSnoozedActivity activity = openSnoozed().get();
        RecyclerView rv = list(activity);

        // The touch helper's callback is reached by reflection and onSwiped is called directly, so
        // no drag gesture has to be simulated.
        Field helperField = NotifListView.class.getDeclaredField("itemTouchHelper");
        helperField.setAccessible(true);
        Field callbackField = ItemTouchHelper.class.getDeclaredField("mCallback");
        callbackField.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) callbackField.get(
                helperField.get(activity.findViewById(org.solveto.notiflog.R.id.notif_view)));
        // Position 1 is news, so chat and mail remain both on screen and in SnoozeManager.
        callback.onSwiped(rv.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        TestApp.idle();

        assertEquals(java.util.Arrays.asList(chat, mail), shown(rv));
        assertEquals(2, SnoozeManager.getInstance(app).getSnoozed().size());
    }

    @Test
    public void fabClearsAll() {
        NLSnoozedActivity activity = openSnoozed().get();
        RecyclerView rv = list(activity);

        // The fab empties the adapter and SnoozeManager alike; both are checked.
        activity.findViewById(AppResources.IdRes.fab).performClick();
        TestApp.idle();

        assertEquals(0, rv.getAdapter().getItemCount());
        assertTrue(SnoozeManager.getInstance(app).getSnoozed().isEmpty());
    }

    @Test
    public void longPressEditsAndTheEditShowsOnReturn() {
        ActivityController<NLSnoozedActivity> controller = openSnoozed();
        NLSnoozedActivity activity = controller.get();
        RecyclerView rv = list(activity);

        // The first card is chat; a long press must start the advanced screen for result with
        // request code 9000 and an edit intent.
        rv.getChildAt(0).findViewById(AppResources.IdRes.card_view).performLongClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NLSnoozeAdvancedActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(9000, started.requestCode);
        assertTrue(SnoozeAdvancedActivity.isEditIntent(started.intent));

        // The snoozed screen is paused and stopped while the edit screen is open, then restarted
        // and given the result before resume, in the order Android uses for onActivityResult.
        controller.pause().stop();
        NLSnoozeAdvancedActivity edit = TestApp.openAdvancedSnooze(started.intent);
        TestApp.optionRow(edit, "2 hours").performClick();
        controller.restart(); // runs onRestart and onStart
        shadowOf(activity).receiveResult(started.intent, shadowOf(edit).getResultCode(),
                shadowOf(edit).getResultIntent());
        controller.resume();
        TestApp.idle();

        // Chat, re-snoozed for 2 hours, now wakes after news (30 min) and mail (60 min).
        assertEquals(java.util.Arrays.asList(news, mail, chat), shown(list(activity)));
        assertTrue(hasText(activity.getWindow().getDecorView(), "Snoozed for 2 hours"));
    }

    /**
     * Depth-first walk that stops at the first TextView whose text equals the string;
     * contentEquals compares any CharSequence, styled text included.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
