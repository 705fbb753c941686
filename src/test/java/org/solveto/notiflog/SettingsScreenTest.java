package org.solveto.notiflog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.solveto.lib.spam.model.NotifModel;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notif.manager.RateLimiter;
import org.solveto.notif.manager.Settings2;
import org.solveto.notif.ui.preference.IntEditTextPreference;
import org.solveto.notiflog.service.NLStatusBarWindowService;
import org.solveto.notiflog.service.NotifLogNotifService;

/** The settings screen opens and its changes reach the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest extends WindowTestSupport {

    static PreferenceFragment openSettings() {
        Activity activity = Robolectric.buildActivity(NLSettingsActivity.class).setup().get();
        settle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps a preference's row in the screen's list, as the user would. */
    static void tap(PreferenceFragment fragment, String key) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                screen.onItemClick((ListView) fragment.getView().findViewById(android.R.id.list), null, i, i);
                settle();
                return;
            }
        }
        fail("no preference " + key);
    }

    @Test
    public void opensFromMainAndCountsTowardProReminder() {
        Robolectric.buildActivity(NLMainActivity.class, NLMainActivity.createIntent(context(), "settings")).setup();
        settle();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(NLSettingsActivity.class.getName(), opened.getComponent().getClassName());

        PreferenceFragment fragment = openSettings();

        assertNotNull(fragment.findPreference("show_floatie"));
        assertNotNull(fragment.findPreference("max_history_notif_count"));
        @SuppressWarnings("unchecked")
        Map<String, RateLimiter.RateLimitEntry> entries =
                (Map<String, RateLimiter.RateLimitEntry>) field(RateLimiter.getInstance(context()), "entries");
        assertEquals(10, entries.get("pro_ver").count);
    }

    @Test
    public void showFloatieOnStartsWindow() {
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        PreferenceFragment fragment = openSettings();
        shadowOf(app()).clearStartedServices();

        tap(fragment, "show_floatie");

        assertTrue(((CheckBoxPreference) fragment.findPreference("show_floatie")).isChecked());
        assertTrue(Settings2.getInstance(context()).getShowFloatie());
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(NLStatusBarWindowService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("cmd", -1));
    }

    @Test
    public void showFloatieOffStopsWindow() {
        Settings2.getInstance(context()).setShowFloatie(true);
        startWindowService();
        PreferenceFragment fragment = openSettings();
        shadowOf(app()).clearStartedServices();

        tap(fragment, "show_floatie");

        assertFalse(Settings2.getInstance(context()).getShowFloatie());
        Intent stop = shadowOf(app()).getNextStartedService();
        assertEquals(NLStatusBarWindowService.class.getName(), stop.getComponent().getClassName());
        assertEquals(2, stop.getIntExtra("cmd", -1));
    }

    @Test
    public void lowerHistoryCountTrimsHistory() {
        NotifLogNotifService listener = listener();
        for (int i = 1; i <= 3; i++) {
            post(listener, i, "N" + i, null);
        }
        List<NotifModel> history = NotifManager.getInstance(context()).getNotifs(NotifManager.NotifBucket.HISTORY);
        assertEquals(3, history.size());
        PreferenceFragment fragment = openSettings();

        ((IntEditTextPreference) fragment.findPreference("max_history_notif_count")).setText("2");
        settle();

        assertEquals(2, Settings2.getInstance(context()).getMaxHistoryNotifCount());
        assertEquals(2, NotifManager.getInstance(context()).getNotifs(NotifManager.NotifBucket.HISTORY).size());
    }
}
