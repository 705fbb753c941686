/*
 * Tests each item of the full floating sheet's toolbar menu. Every test restarts the app and opens
 * the sheet through TestApp.openFullSheet. It fires an item with clickMenu and inspects the next
 * activity the application started. Items that open screens must start their activity with
 * FLAG_ACTIVITY_NEW_TASK. Contact support must build a mailto intent with system details. Show
 * tutorial must start nothing, queue the welcome tutorial again and scroll the list back near the
 * top.
 */
package org.solveto.notiflog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notif.ui.TopSheetBehavior;
import org.solveto.notiflog.ui.NLStatusBarFull;

/** Each item of the full sheet's toolbar menu. */
@RunWith(RobolectricTestRunner.class)
public class WindowMenuTest {

    @Before
    public void setUp() throws Exception {
        TestApp.restart();
    }

    /**
     * performIdentifierAction returns false if the item is missing or unhandled, hence the
     * assertion. The result is the next started activity, or null if there was none.
     */
    private static Intent clickMenu(NLStatusBarFull full, int itemId) {
        Toolbar toolbar = full.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
        TestApp.settle();
        return shadowOf(TestApp.app()).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Intent started) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The sheet is not an activity, so the activities it starts need FLAG_ACTIVITY_NEW_TASK;
        // the bitmask checks that this flag is set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private static boolean hasTutorialTag(String tag) {
        // Scans every pair queued in the manager for a model carrying the given tag, which is how
        // a tutorial's presence is detected.
        for (android.support.v4.util.Pair<org.solveto.lib.spam.model.NotifModel, NotifManager.NotifBucket> p
                : NotifManager.getInstance(TestApp.app()).getQueuedPairs()) {
            if (tag.equals(p.first.getTag())) return true;
        }
        return false;
    }

    @Test
    public void itemsOpenTheirScreens() {
        NLStatusBarFull full = TestApp.openFullSheet();
        assertOpens(NLProVersionReminderActivity.class, clickMenu(full, R.id.action_support_us));
        // The support-us item must also collapse the sheet; the other items are checked only for
        // the screen they open.
        assertEquals(TopSheetBehavior.STATE_COLLAPSED, TestApp.sheet(full).getState());
        assertOpens(NLIgnoreAppActivity.class, clickMenu(full, R.id.action_ignore_apps));
        assertOpens(NLSnoozedActivity.class, clickMenu(full, R.id.action_show_snoozed));
        assertOpens(NLSettingsActivity.class, clickMenu(full, R.id.action_settings));
    }

    @Test
    public void contactSupportSendsMailWithSystemInfo() {
        Intent mail = clickMenu(TestApp.openFullSheet(), R.id.action_contact_support);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("API level"));
        assertNotNull(mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void showTutorialPutsTutorialsBackAtTop() {
        NLStatusBarFull full = TestApp.openFullSheet();
        // The private recyclerView field of the notif_view widget gives direct access to the list.
        RecyclerView list = ReflectionHelpers.getField(full.findViewById(R.id.notif_view), "recyclerView");
        // A scroll far larger than the content reaches the end, and runFor lets it finish. The
        // next checks confirm the list moved off the top and that welcome1 was not queued yet.
        list.scrollBy(0, 100000);
        TestApp.runFor(100);
        assertFalse(hasTutorialTag("welcome1"));
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);

        // A null result means this item starts no activity.
        assertNull(clickMenu(full, R.id.action_show_tutorial));
        TestApp.runFor(1000);

        // Without notification access the welcome set is the one shown again, at the top. (The
        // smooth scroll may stop a few pixels short while the new rows fill in.)
        assertTrue(hasTutorialTag("welcome1"));
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() <= 1);
        // The list's text must include the notification-access wording of the welcome set.
        assertTrue(TestApp.text(list).contains("Notification access"));
    }
}
