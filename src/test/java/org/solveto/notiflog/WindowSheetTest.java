/*
 * Robolectric tests of the floating status windows: each builds fresh app state, starts the window
 * service through TestApp helpers and reads the strip (StatusBarMinimized) and full sheet
 * (NLStatusBarFull) windows it added. Dragging the strip must expand the sheet to full height and
 * hide the strip and make it untouchable. An outside tap or a handle click must undo all of that,
 * as checked by assertCollapsedToStrip. The last test hides the windows mid-collapse and expects
 * the same sheet instance back afterwards.
 */
package org.solveto.notiflog;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notif.manager.Settings2;
import org.solveto.notif.ui.StatusBarMinimized;
import org.solveto.notif.ui.StatusBarSlider;
import org.solveto.notif.ui.TopSheetBehavior;
import org.solveto.notif.ui.view.NotifView;
import org.solveto.notiflog.ui.NLStatusBarFull;

/** The strip opens the full sheet; outside taps and the handle close it again. */
@RunWith(RobolectricTestRunner.class)
public class WindowSheetTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so windows, preferences and notifications from one test do not
        // leak into the next.
        TestApp.restart();
    }

    @Test
    public void touchingStripOpensFullSheetWithHistory() {
        // The notification is posted before the window service starts, so the history list must
        // already hold its "Hello" row when the sheet opens.
        TestApp.post(TestApp.startListener(), TestApp.sbn("com.example.sender", 1, "Hello", "Hello text", System.currentTimeMillis()));
        TestApp.startWindowService();
        StatusBarMinimized strip = TestApp.window(StatusBarMinimized.class);
        NLStatusBarFull full = TestApp.window(NLStatusBarFull.class);
        assertTrue(full.isMinimized());

        // The second and fourth numbers are y positions, so the touch moves 600 pixels down the
        // strip.
        TestApp.drag(strip, 10, 5, 10, 605, 4);

        assertEquals(StatusBarSlider.ShownState.SHOWN_MAXIMIZED, full.getShownState());
        assertEquals(TopSheetBehavior.STATE_EXPANDED, TestApp.sheet(full).getState());
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, full.getLayoutParams().height);
        // While the sheet is open, the strip is both hidden and flagged not touchable.
        assertNotEquals(View.VISIBLE, strip.getVisibility());
        assertTrue((((WindowManager.LayoutParams) strip.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        NotifView notifView = full.findViewById(R.id.notif_view);
        assertEquals(NotifManager.NotifBucket.HISTORY, notifView.getShowType());
        // The list is a private field of NotifView, so it is read by reflection.
        RecyclerView list = ReflectionHelpers.getField(notifView, "recyclerView");
        // Scrolls to the end, lets layout settle for 100 ms, then scrolls far past it so the
        // newest rows are bound before polling for the text.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        TestApp.runFor(100);
        list.scrollBy(0, 100000);
        TestApp.waitFor(() -> TestApp.text(list).contains("Hello"));
    }

    @Test
    public void slideFromBottomOpensSheetUpwards() {
        // With floatie_slide_from_direction set to "1", the sheet is a BottomSheetBehavior on
        // R.id.container and opens with an upward drag, y going from 5 to -395.
        TestApp.app().getSharedPreferences("settings", 0).edit().putString("floatie_slide_from_direction", "1").commit();
        TestApp.startWindowService();
        StatusBarMinimized strip = TestApp.window(StatusBarMinimized.class);
        NLStatusBarFull full = TestApp.window(NLStatusBarFull.class);

        TestApp.drag(strip, 10, 5, 10, 5 - 400, 4);

        assertEquals(StatusBarSlider.ShownState.SHOWN_MAXIMIZED, full.getShownState());
        BottomSheetBehavior sheet = BottomSheetBehavior.from(full.findViewById(R.id.container));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
    }

    /**
     * Sends ACTION_OUTSIDE at (0, 0) straight to the window, then recycles the pooled event.
     */
    static void tapOutside(View window) {
        long now = android.os.SystemClock.uptimeMillis();
        MotionEvent outside = MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0, 0, 0);
        window.dispatchTouchEvent(outside);
        outside.recycle();
    }

    @Test
    public void tapOutsideCollapsesToStrip() {
        NLStatusBarFull full = TestApp.openFullSheet();

        tapOutside(full);
        // Three seconds of run time lets the collapse finish before the checks.
        TestApp.runFor(3000);

        assertCollapsedToStrip(full);
    }

    @Test
    public void tapOnHandleCollapsesToStrip() {
        NLStatusBarFull full = TestApp.openFullSheet();

        // The handle found at inflation; list rows carry the same id.
        ((View) ReflectionHelpers.getField(full, "dragHandle")).performClick();
        TestApp.runFor(3000);

        assertCollapsedToStrip(full);
    }

    @Test
    public void windowShowsAgainAfterHidingWhileCollapsing() {
        // The collapse starts and, at once, user 10 is switched to the background.
        NLStatusBarFull full = TestApp.openFullSheet();
        tapOutside(full);

        // The user is switched away at once, and back after the collapse's fallback time.
        TestApp.app().sendBroadcast(new Intent(Intent.ACTION_USER_BACKGROUND).putExtra("android.intent.extra.user_handle", 10));
        TestApp.runFor(3000);
        // While the user is in the background, no full window is attached.
        assertNull(TestApp.window(NLStatusBarFull.class));
        TestApp.app().sendBroadcast(new Intent(Intent.ACTION_USER_FOREGROUND).putExtra("android.intent.extra.user_handle", 10));
        TestApp.runFor(1000);

        // After the foreground broadcast, the very same instance must be shown again, not a
        // rebuilt one.
        assertSame(full, TestApp.window(NLStatusBarFull.class));
    }

    /**
     * Mirrors the open checks: collapsed state, window height back to the configured floatie
     * minimum, and the strip visible and touchable again.
     */
    private static void assertCollapsedToStrip(NLStatusBarFull full) {
        assertEquals(TopSheetBehavior.STATE_COLLAPSED, TestApp.sheet(full).getState());
        assertTrue(full.isMinimized());
        assertEquals(Settings2.getInstance(TestApp.app()).getFloatieMinHeight(), full.getLayoutParams().height);
        StatusBarMinimized strip = TestApp.window(StatusBarMinimized.class);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(0, ((WindowManager.LayoutParams) strip.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}
