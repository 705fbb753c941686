package org.solveto.notiflog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.solveto.lib.spam.model.NotifModel;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notif.manager.Settings2;
import org.solveto.notif.ui.preference.IntEditTextPreference;
import org.solveto.notiflog.service.NLStatusBarWindowService;
import org.solveto.notiflog.service.NotifLogNotifService;

/** The settings screen opens and its changes reach the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Before
    public void setUp() throws Exception {
        TestApp.restart();
    }

    @Test
    public void opensFromMain() {
        Robolectric.buildActivity(NLMainActivity.class, NLMainActivity.createIntent(TestApp.app(), "settings")).setup();
        TestApp.settle();
        Intent opened = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(NLSettingsActivity.class.getName(), opened.getComponent().getClassName());

        PreferenceFragment fragment = TestApp.openSettings();

        assertNotNull(fragment.findPreference("show_floatie"));
        assertNotNull(fragment.findPreference("max_history_notif_count"));
    }

    @Test
    public void showFloatieOnStartsWindow() {
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        PreferenceFragment fragment = TestApp.openSettings();
        shadowOf(TestApp.app()).clearStartedServices();

        TestApp.tapPreference(fragment, "show_floatie");

        assertTrue(((CheckBoxPreference) fragment.findPreference("show_floatie")).isChecked());
        assertTrue(Settings2.getInstance(TestApp.app()).getShowFloatie());
        Intent started = shadowOf(TestApp.app()).getNextStartedService();
        assertEquals(NLStatusBarWindowService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("cmd", -1));
    }

    @Test
    public void showFloatieOffStopsWindow() {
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

    @Test
    public void lowerHistoryCountTrimsHistory() {
        NotifLogNotifService listener = TestApp.startListener();
        for (int i = 1; i <= 3; i++) {
            TestApp.post(listener, TestApp.sbn("com.example.sender", i, "N" + i, "N" + i + " text", System.currentTimeMillis() + i));
        }
        List<NotifModel> history = NotifManager.getInstance(TestApp.app()).getNotifs(NotifManager.NotifBucket.HISTORY);
        assertEquals(3, history.size());
        PreferenceFragment fragment = TestApp.openSettings();

        ((IntEditTextPreference) fragment.findPreference("max_history_notif_count")).setText("2");
        TestApp.settle();

        assertEquals(2, Settings2.getInstance(TestApp.app()).getMaxHistoryNotifCount());
        assertEquals(2, NotifManager.getInstance(TestApp.app()).getNotifs(NotifManager.NotifBucket.HISTORY).size());
    }
}
