/*
 * Tests the floating action button that clears every notification from the list. The items leave
 * the list at once and a snackbar offers undo. Undo restores both the list and the stored history
 * rows. Letting the snackbar run out commits the removal, which then also holds after a restart.
 * setUp starts each test from an activity already showing the mail and chat notifications.
 */
package org.solveto.notiflog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.Snackbar;
import android.widget.Button;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class UiClearAllTest {

    NLMainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = TestApp.launchWithMailAndChat();
    }

    /**
     * Clicks the fab and settles the main looper, so the removal and snackbar are in place before
     * the asserts.
     */
    void clearAll() {
        activity.findViewById(R.id.fab).performClick();
        TestApp.settle();
    }

    @Test
    public void clearAllWithUndo() {
        clearAll();
        // The list section empties before the snackbar closes, so removal does not wait for the
        // commit.
        assertEquals(0, TestApp.adapter(activity).getModelSection().size());
        Snackbar.SnackbarLayout bar = TestApp.snackbar(activity);
        assertNotNull(bar);
        assertTrue(TestApp.text(bar), TestApp.text(bar).contains("Notifications dismissed"));
        TestApp.find(bar, Button.class).performClick();
        TestApp.settle();
        // Undo brings back both items with chat, the newer post, at index 0, and the stored rows
        // again hold both notifications.
        assertEquals(2, TestApp.adapter(activity).getModelSection().size());
        assertEquals(0, TestApp.indexOf(activity, "com.example.chat"));
        assertTrue(TestApp.historyRows().containsAll(Arrays.asList("com.example.chat:0", "com.example.mail:0")));
    }

    @Test
    public void clearAllIsCommittedWhenSnackbarCloses() throws Exception {
        clearAll();
        // Advancing the main looper 5 seconds lets the snackbar's display time run out, so its
        // dismissal commits the clear.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        TestApp.settle();
        // The pinned welcome items stay; the two notifications are gone, also after a restart.
        assertEquals(Arrays.asList(activity.getPackageName() + ":1", activity.getPackageName() + ":1"), TestApp.historyRows());
        // A restart followed by a fresh launch reads the state back from storage, which shows the
        // clear was persisted and not just hidden.
        TestApp.restart();
        NLMainActivity again = TestApp.launch().get();
        assertEquals(0, TestApp.adapter(again).getModelSection().size());
    }
}
