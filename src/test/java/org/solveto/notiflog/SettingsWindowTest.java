/*
 * Checks that floating-window settings changed on the settings screen while the window service
 * runs reach the windows already on screen. Each test starts the service, opens settings, changes
 * a preference and settles so the main looper and the worker finish. It then finds the minimized
 * strip and the full sheet among the views added to the WindowManager and reads their layout
 * params, behaviour or background.
 */
package org.solveto.notiflog;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.solveto.notif.ui.StatusBarMinimized;
import org.solveto.notif.ui.StatusBarSlider;
import org.solveto.notif.ui.preference.IntEditTextPreference;
import org.solveto.notiflog.ui.NLStatusBarFull;

/** Floating window settings reach the running window. */
@RunWith(RobolectricTestRunner.class)
public class SettingsWindowTest {

    @Before
    public void setUp() throws Exception {
        TestApp.restart();
    }

    /**
     * Views added to the WindowManager carry WindowManager.LayoutParams, so the cast holds for
     * both windows.
     */
    private static WindowManager.LayoutParams params(android.view.View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    /** Starts the window, then picks a list setting's value on the settings screen. */
    private static void chooseInSettingsWithWindowRunning(String key, String value) {
        // The window is started before the change, so the tests see a live update rather than the
        // windows' first layout. setValue stores the value without opening the list dialog.
        TestApp.startWindowService();
        PreferenceFragment fragment = TestApp.openSettings();
        ((ListPreference) fragment.findPreference(key)).setValue(value);
        TestApp.settle();
    }

    @Test
    public void slideFromBottomMovesSheetAndStrip() {
        chooseInSettingsWithWindowRunning("floatie_slide_from_direction", "1");

        NLStatusBarFull full = TestApp.window(NLStatusBarFull.class);
        StatusBarMinimized strip = TestApp.window(StatusBarMinimized.class);
        assertEquals(StatusBarSlider.SlideDirection.BOTTOM, full.getSlideFromDirection());
        CoordinatorLayout.LayoutParams sheet = (CoordinatorLayout.LayoutParams) full.findViewById(R.id.container).getLayoutParams();
        assertTrue(sheet.getBehavior() instanceof BottomSheetBehavior);
        DisplayMetrics metrics = TestApp.app().getResources().getDisplayMetrics();
        // The strip sits at the bottom edge: on an 800 px tall display with a 48 px strip, y is
        // 752.
        assertEquals(metrics.heightPixels - params(strip).height, params(strip).y);
    }

    @Test
    public void minPositionRightMovesStripAndMinimizedWindow() {
        chooseInSettingsWithWindowRunning("floatie_min_position", "2");

        // The value "2" must give TOP|RIGHT gravity to both the strip and the full sheet.
        assertEquals(Gravity.TOP | Gravity.RIGHT, params(TestApp.window(StatusBarMinimized.class)).gravity);
        assertEquals(Gravity.TOP | Gravity.RIGHT, params(TestApp.window(NLStatusBarFull.class)).gravity);
    }

    @Test
    public void minWidthFromSeekBarDialogResizesStrip() {
        TestApp.startWindowService();
        PreferenceFragment fragment = TestApp.openSettings();

        TestApp.tapPreference(fragment, "floatie_min_width");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seek_bar_dialog_bar)).setProgress(200 - 8);
        // The value is committed only by the positive button; settle then lets the windows resize.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();

        assertEquals(200, params(TestApp.window(StatusBarMinimized.class)).width);
        assertEquals(200, params(TestApp.window(NLStatusBarFull.class)).width);
    }

    @Test
    public void coloursRepaintStripAndSheet() {
        TestApp.startWindowService();
        PreferenceFragment fragment = TestApp.openSettings();

        ((IntEditTextPreference) fragment.findPreference("floatie_min_bkg_color")).setText(String.valueOf(0xFFFF0000));
        ((IntEditTextPreference) fragment.findPreference("floatie_full_bkg_color")).setText(String.valueOf(0xFF00FF00));
        // Both colours are stored as decimal text of signed ints (0xFFFF0000 is -65536); one
        // settle covers both changes.
        TestApp.settle();

        assertEquals(0xFFFF0000, ((ColorDrawable) TestApp.window(StatusBarMinimized.class).getBackground()).getColor());
        // The full sheet's colour is read from its content child, while the strip's is read from
        // the window view itself.
        assertEquals(0xFF00FF00, ((ColorDrawable) TestApp.window(NLStatusBarFull.class).findViewById(R.id.content).getBackground()).getColor());
    }
}
