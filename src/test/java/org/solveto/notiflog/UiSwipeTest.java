/*
 * Robolectric tests for swiping a card right to dismiss it. The card leaves the list at once and
 * an undo snackbar appears, but its stored history row stays until the snackbar closes. Undo
 * brings the card back. Letting the snackbar time out deletes only that card's row.
 */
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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class UiSwipeTest {

    NLMainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = TestApp.launchWithMailAndChat();
    }

    /**
     * The mail card's current position is looked up rather than fixed, so the swipe hits it
     * wherever it sits.
     */
    void swipeMail() {
        TestApp.swipeRight(activity, TestApp.holder(activity, 1, TestApp.indexOf(activity, "com.example.mail")));
    }

    @Test
    public void swipeRightRemovesWithUndo() {
        swipeMail();
        // -1 from indexOf means the card is no longer in the list.
        assertEquals(-1, TestApp.indexOf(activity, "com.example.mail"));
        Snackbar.SnackbarLayout bar = TestApp.snackbar(activity);
        assertNotNull(bar);
        assertTrue(TestApp.text(bar), TestApp.text(bar).contains(
                activity.getResources().getQuantityString(R.plurals.undo_snackbar_notif_dismissed, 1)));

        // The first button in the snackbar is its undo action; tapping it must put mail back at
        // index 1, below chat.
        TestApp.find(bar, Button.class).performClick();
        TestApp.settle();
        assertEquals(1, TestApp.indexOf(activity, "com.example.mail"));
        // The stored row was never deleted, which shows that removal waits for the snackbar.
        assertTrue(TestApp.historyRows().contains("com.example.mail:0"));
    }

    @Test
    public void removalIsCommittedWhenSnackbarCloses() {
        swipeMail();
        assertTrue(TestApp.historyRows().contains("com.example.mail:0"));
        // The undo snackbar times out (LENGTH_LONG).
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        TestApp.settle();
        assertFalse(TestApp.historyRows().toString(), TestApp.historyRows().contains("com.example.mail:0"));
        // Only the swiped card's row is deleted; the chat row stays.
        assertTrue(TestApp.historyRows().contains("com.example.chat:0"));
        assertEquals(-1, TestApp.indexOf(activity, "com.example.mail"));
    }
}
