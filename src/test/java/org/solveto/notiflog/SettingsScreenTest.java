/*
 * Checks that tapping the show_floatie preference updates both the checkbox and Settings2, and
 * sends NLStatusBarWindowService an intent whose cmd extra is 1 when switched on and 2 when
 * switched off.
 */
package org.solveto.notiflog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.solveto.notif.manager.Settings2;
import org.solveto.notiflog.service.NLStatusBarWindowService;

/** The settings screen opens and its changes reach the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Before
    public void setUp() throws Exception {
        TestApp.restart();
    }

    @Test
    public void showFloatieOnStartsWindow() {
        // Overlays are allowed in the shadow settings before the screen opens.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        PreferenceFragment fragment = TestApp.openSettings();
        // Started services are cleared after opening the screen, so the next started service is
        // the one the tap sent.
        shadowOf(TestApp.app()).clearStartedServices();

        TestApp.tapPreference(fragment, "show_floatie");

        assertTrue(((CheckBoxPreference) fragment.findPreference("show_floatie")).isChecked());
        assertTrue(Settings2.getInstance(TestApp.app()).getShowFloatie());
        Intent started = shadowOf(TestApp.app()).getNextStartedService();
        assertEquals(NLStatusBarWindowService.class.getName(), started.getComponent().getClassName());
        // The default of -1 makes a missing cmd extra fail the assertion.
        assertEquals(1, started.getIntExtra("cmd", -1));
    }

    @Test
    public void showFloatieOffStopsWindow() {
        // The setting is on and the window service is running first, so the tap switches it off.
        Settings2.getInstance(TestApp.app()).setShowFloatie(true);
        TestApp.startWindowService();
        PreferenceFragment fragment = TestApp.openSettings();
        shadowOf(TestApp.app()).clearStartedServices();

        TestApp.tapPreference(fragment, "show_floatie");

        assertFalse(Settings2.getInstance(TestApp.app()).getShowFloatie());
        Intent stop = shadowOf(TestApp.app()).getNextStartedService();
        assertEquals(NLStatusBarWindowService.class.getName(), stop.getComponent().getClassName());
        assertEquals(2, stop.getIntExtra("cmd", -1));
    }
}
