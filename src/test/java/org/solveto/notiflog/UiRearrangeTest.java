/*
 * Robolectric UI tests for rearrange mode in the main list. Each test starts from an activity
 * whose list holds a chat card above a mail card. It enters rearrange mode with a long click on
 * the floating action button, then moves mail above chat with dragMailAboveChat. The tests check
 * that the list order changes, that a per-row checked flag follows its row rather than its
 * position, and that the new order reaches the stored history rows and survives a restart and
 * relaunch.
 */
package org.solveto.notiflog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class UiRearrangeTest {

    /**
     * A fresh activity is launched in setUp for every test, so no state carries between tests.
     */
    NLMainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = TestApp.launchWithMailAndChat();
    }

    /** In rearrange mode, drags the mail card (second) by its handle above the chat card (first). */
    void dragMailAboveChat() {
        RecyclerView rv = TestApp.list(activity);
        RecyclerView.ViewHolder chat = TestApp.holder(activity, 1, 0);
        RecyclerView.ViewHolder mail = TestApp.holder(activity, 1, 1);
        View handle = mail.itemView.findViewById(R.id.drag_handle);
        // The handle is asserted visible before dragging, so callers must already be in rearrange
        // mode (long click on the FAB, then settle).
        assertEquals(View.VISIBLE, handle.getVisibility());

        // The drag is given in RecyclerView coordinates: both window positions are read,
        // subtracted, and half the handle's size is added to land on its centre. For example, a
        // handle at window x=350 with width 48 inside a list at x=0 gives x=374.
        int[] h = new int[2], r = new int[2];
        handle.getLocationInWindow(h);
        rv.getLocationInWindow(r);
        float x = h[0] - r[0] + handle.getWidth() / 2f;
        float y = h[1] - r[1] + handle.getHeight() / 2f;
        // The drag ends 10 px above the chat card's top, so the mail card drops into position 0.
        TestApp.drag(rv, x, y, x, chat.itemView.getTop() - 10, 20);
    }

    @Test
    public void checkedFlagStaysWithItsRowWhenDraggedPast() {
        // The swipe marks position 0 (the chat card) as checked, as the next line confirms; the
        // drag must then carry that flag along with the chat row.
        TestApp.swipeLeft(activity, TestApp.holder(activity, 1, 0)); // chat shows its snooze buttons
        assertTrue(TestApp.adapter(activity).getModelSection().isChecked(0));
        activity.findViewById(R.id.fab).performLongClick();
        TestApp.settle();

        dragMailAboveChat();

        assertEquals(0, TestApp.indexOf(activity, "com.example.mail"));
        // Chat is now at index 1, so its flag must be there, and mail's new index 0 must be
        // unchecked.
        assertFalse(TestApp.adapter(activity).getModelSection().isChecked(0));
        assertTrue(TestApp.adapter(activity).getModelSection().isChecked(1));
    }

    @Test
    public void dragWithinSectionIsKeptInDb() throws Exception {
        assertEquals(0, TestApp.indexOf(activity, "com.example.chat"));
        View fab = activity.findViewById(R.id.fab);
        fab.performLongClick();
        TestApp.settle();

        dragMailAboveChat();

        assertEquals(0, TestApp.indexOf(activity, "com.example.mail"));
        assertEquals(1, TestApp.indexOf(activity, "com.example.chat"));
        // The history rows are read only after leaving rearrange mode, which is the point at which
        // the test expects the new order to be stored.
        fab.performClick(); // leaves rearrange mode
        TestApp.settle();

        List<String> rows = TestApp.historyRows();
        // The row list is the failure message, and the mail row must come before the chat row.
        assertTrue(rows.toString(), rows.indexOf("com.example.mail:0") < rows.indexOf("com.example.chat:0"));
        TestApp.restart();
        NLMainActivity again = TestApp.launch().get();
        // After the restart the list fills in asynchronously, so the test polls until both rows
        // are present before checking their order.
        TestApp.waitFor(() -> TestApp.adapter(again).getModelSection().size() == 2);
        assertEquals(Arrays.asList(0, 1), Arrays.asList(TestApp.indexOf(again, "com.example.mail"), TestApp.indexOf(again, "com.example.chat")));
    }
}
