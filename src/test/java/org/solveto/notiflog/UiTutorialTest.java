/*
 * Robolectric tests of the tutorial cards pinned at the top of the main list. Each test starts a
 * new process without notification access, which shows the welcome cards. grantAccessAndComeBack
 * grants access and starts the listener. It then either resumes the same activity or launches a
 * new one in a restarted process, and waits until the welcome cards give way to the
 * "createNotification_end" set. Tapping that card clears every tutorial, which empties the pair
 * section and posts one TutorialCleared event on the Otto bus. One test also walks through
 * enabling the floating window via the overlay-permission screen.
 */
package org.solveto.notiflog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.solveto.lib.spam.manager.bus.EventBus;
import org.solveto.notif.manager.Settings2;
import org.solveto.notiflog.service.NLStatusBarWindowService;
import org.solveto.notiflog.utils.TutorialUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class UiTutorialTest {

    /**
     * An Otto subscriber that collects every TutorialCleared event posted on the bus, so a test
     * can count them.
     */
    public static class Listener {
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void onTutorialCleared(TutorialUtils.TutorialCleared event) {
            events.add(event);
        }
    }

    ActivityController<NLMainActivity> controller;
    NLMainActivity activity;

    /** First run without access: the welcome set. */
    @Before
    public void setUp() throws Exception {
        TestApp.restart();
        controller = TestApp.launch();
        activity = controller.get();
        // The cards are added asynchronously, so setUp polls until welcome1 is in the list.
        TestApp.waitFor(() -> TestApp.tutorialIndexOf(activity, "welcome1") >= 0);
    }

    /** Access is granted and the user comes back to the same launcher, or to a new process's. */
    void grantAccessAndComeBack(boolean newProcess) throws Exception {
        TestApp.grantAccess();
        if (newProcess) {
            // In the new-process branch the old activity is paused, stopped and destroyed before
            // the restart. The listener is started before the new launch, so the activity comes up
            // with access already in place.
            controller.pause().stop().destroy();
            TestApp.restart();
            TestApp.startListener();
            controller = TestApp.launch();
            activity = controller.get();
        } else {
            TestApp.startListener();
            // In the same-process branch the activity is paused and resumed after the listener
            // starts, as happens when the user comes back to it.
            controller.pause().resume();
        }
        TestApp.waitFor(() -> TestApp.tutorialIndexOf(activity, "createNotification_end") >= 0);
        assertEquals(-1, TestApp.tutorialIndexOf(activity, "welcome1"));
        assertEquals(-1, TestApp.tutorialIndexOf(activity, "welcome2"));
        // In both branches the stored tutorial-shown setting must read 2 once the welcome set is
        // gone.
        assertEquals(2, Settings2.getInstance(activity).getTutorialShown());
    }

    @Test
    public void welcomeGivesWayInANewProcessToo() throws Exception {
        grantAccessAndComeBack(true);
        TestApp.tapPinned(activity, TestApp.tutorialIndexOf(activity, "createNotification_end"));
        // An empty pair section shows that every pinned tutorial card was removed, including those
        // shown after the switch.
        TestApp.waitFor(() -> TestApp.adapter(activity).getPairSection().size() == 0);
    }

    @Test
    public void clearTutorialsRemovesThemAndTellsTheBus() throws Exception {
        grantAccessAndComeBack(false);
        Listener listener = new Listener();
        // The subscriber is registered only after the switch, so it counts only the event caused
        // by the tap below; exactly one is expected.
        EventBus.getInstance().register(listener);
        // The "finished" card's tap (and its "Clear tutorials" action) is the broadcast to
        // EndTutorialBroadcastReceiver.
        TestApp.tapPinned(activity, TestApp.tutorialIndexOf(activity, "createNotification_end"));
        TestApp.waitFor(() -> TestApp.adapter(activity).getPairSection().size() == 0);
        assertEquals(1, listener.events.size());
        // Clearing the tutorials leaves no history rows.
        assertTrue(TestApp.historyRows().isEmpty());
    }

    @Test
    public void enableFloatieAsksOverlayPermissionThenShowsFloatieTutorials() throws Exception {
        grantAccessAndComeBack(false);
        // Earlier started activities are dropped, so the next one read is the one started by the
        // floatie card's tap.
        shadowOf(TestApp.app()).clearNextStartedActivities();
        TestApp.tapPinned(activity, TestApp.tutorialIndexOf(activity, "floatie"));
        Intent enable = shadowOf(TestApp.app()).getNextStartedActivity();
        // The intent the tap started is handed back to the running activity through newIntent,
        // which is how the enable request reaches it in this test.
        controller.newIntent(enable);
        TestApp.settle();

        // No overlay permission yet: its settings screen is asked for; the user grants it.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The test grants the overlay permission first, then delivers RESULT_OK, so the activity
        // sees the permission when it handles the result.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        TestApp.settle();

        assertTrue(Settings2.getInstance(activity).getShowFloatie());
        List<String> started = new ArrayList<>();
        // Every queued started-service intent is drained, because other services may have been
        // started earlier; the floating-window service must be among them.
        for (Intent i; (i = shadowOf(TestApp.app()).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(NLStatusBarWindowService.class.getName()));
        TestApp.waitFor(() -> TestApp.tutorialIndexOf(activity, "floatieEnabled") >= 0);
        assertTrue(TestApp.tutorialIndexOf(activity, "floatieAndroidO") >= 0);
        // After enabling, the floatie card is replaced by the floatieEnabled and floatieAndroidO
        // cards.
        assertEquals(-1, TestApp.tutorialIndexOf(activity, "floatie"));

        // "Clear tutorials" takes the floating-window items too.
        TestApp.tapPinned(activity, TestApp.tutorialIndexOf(activity, "createNotification_end"));
        TestApp.waitFor(() -> TestApp.adapter(activity).getPairSection().size() == 0);
    }
}
