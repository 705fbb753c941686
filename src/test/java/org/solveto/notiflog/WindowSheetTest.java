package org.solveto.notiflog;

import static org.junit.Assert.*;

import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notif.manager.Settings2;
import org.solveto.notif.ui.StatusBarMinimized;
import org.solveto.notif.ui.StatusBarSlider;
import org.solveto.notif.ui.TopSheetBehavior;
import org.solveto.notif.ui.view.NotifView;
import org.solveto.notiflog.ui.NLStatusBarFull;

/** The strip opens the full sheet; outside taps and the handle close it again. */
@RunWith(RobolectricTestRunner.class)
public class WindowSheetTest extends WindowTestSupport {

    @Test
    public void touchingStripOpensFullSheetWithHistory() {
        post(listener(), 1, "Hello", null);
        startWindowService();
        StatusBarMinimized strip = window(StatusBarMinimized.class);
        NLStatusBarFull full = window(NLStatusBarFull.class);
        assertTrue(full.isMinimized());

        dragDown(strip, 600);

        assertEquals(StatusBarSlider.ShownState.SHOWN_MAXIMIZED, full.getShownState());
        assertEquals(TopSheetBehavior.STATE_EXPANDED, sheet(full).getState());
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, full.getLayoutParams().height);
        assertNotEquals(View.VISIBLE, strip.getVisibility());
        assertTrue((((WindowManager.LayoutParams) strip.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        NotifView notifView = full.findViewById(R.id.notif_view);
        assertEquals(NotifManager.NotifBucket.HISTORY, notifView.getShowType());
        RecyclerView list = (RecyclerView) field(notifView, "recyclerView");
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        runFor(100);
        list.scrollBy(0, 100000);
        assertTrue(waitFor(() -> showsText(list, "Hello")));
    }

    @Test
    public void slideFromBottomOpensSheetUpwards() {
        context().getSharedPreferences("settings", 0).edit().putString("floatie_slide_from_direction", "1").commit();
        startWindowService();
        StatusBarMinimized strip = window(StatusBarMinimized.class);
        NLStatusBarFull full = window(NLStatusBarFull.class);

        dragDown(strip, -400);

        assertEquals(StatusBarSlider.ShownState.SHOWN_MAXIMIZED, full.getShownState());
        BottomSheetBehavior sheet = BottomSheetBehavior.from(full.findViewById(R.id.container));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
    }

    @Test
    public void tapOutsideCollapsesToStrip() {
        NLStatusBarFull full = openFullSheet();

        touch(full, MotionEvent.ACTION_OUTSIDE, 0, 0);
        runFor(3000);

        assertCollapsedToStrip(full);
    }

    @Test
    public void tapOnHandleCollapsesToStrip() {
        NLStatusBarFull full = openFullSheet();

        // The handle found at inflation; list rows carry the same id.
        ((View) field(full, "dragHandle")).performClick();
        runFor(3000);

        assertCollapsedToStrip(full);
    }

    static TopSheetBehavior sheet(NLStatusBarFull full) {
        return TopSheetBehavior.from(full.findViewById(R.id.container));
    }

    static void assertCollapsedToStrip(NLStatusBarFull full) {
        assertEquals(TopSheetBehavior.STATE_COLLAPSED, sheet(full).getState());
        assertTrue(full.isMinimized());
        assertEquals(Settings2.getInstance(context()).getFloatieMinHeight(), full.getLayoutParams().height);
        StatusBarMinimized strip = window(StatusBarMinimized.class);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(0, ((WindowManager.LayoutParams) strip.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}
