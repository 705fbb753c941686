package org.solveto.notiflog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.Snackbar;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.solveto.notiflog.service.NotifLogNotifService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class UiSwipeTest {

    NLMainActivity activity;

    @Before
    public void setUp() throws Exception {
        UiHarness.restartProcess();
        UiHarness.grantAccess();
        NotifLogNotifService service = UiHarness.startListener();
        activity = UiHarness.launch().get();
        long now = System.currentTimeMillis();
        service.onNotificationPosted(UiHarness.sbn("com.example.mail", 1, "Mail", "You have mail", now - 60000, null));
        service.onNotificationPosted(UiHarness.sbn("com.example.chat", 2, "Chat", "Hello there", now, null));
        UiHarness.waitUntil(() -> UiHarness.indexOf(activity, "com.example.mail") >= 0);
    }

    void swipeMail() {
        UiHarness.swipeRight(activity, UiHarness.holder(activity, 1, UiHarness.indexOf(activity, "com.example.mail")));
    }

    @Test
    public void swipeRightRemovesWithUndo() {
        swipeMail();
        assertEquals(-1, UiHarness.indexOf(activity, "com.example.mail"));
        Snackbar.SnackbarLayout bar = UiHarness.snackbar(activity);
        assertNotNull(bar);
        assertTrue(UiHarness.text(bar), UiHarness.text(bar).contains(
                activity.getResources().getQuantityString(R.plurals.undo_snackbar_notif_dismissed, 1)));

        UiHarness.find(bar, Button.class).performClick();
        UiHarness.settle();
        assertEquals(1, UiHarness.indexOf(activity, "com.example.mail"));
        assertTrue(UiHarness.historyRows().contains("com.example.mail:0"));
    }

    @Test
    public void removalIsCommittedWhenSnackbarCloses() {
        swipeMail();
        assertTrue(UiHarness.historyRows().contains("com.example.mail:0"));
        // The undo snackbar times out (LENGTH_LONG).
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        UiHarness.settle();
        assertFalse(UiHarness.historyRows().toString(), UiHarness.historyRows().contains("com.example.mail:0"));
        assertTrue(UiHarness.historyRows().contains("com.example.chat:0"));
        assertEquals(-1, UiHarness.indexOf(activity, "com.example.mail"));
    }
}
