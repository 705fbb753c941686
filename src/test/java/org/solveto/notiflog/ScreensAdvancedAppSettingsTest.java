/*
 * Tests NLAdvancedAppSettingsActivity for one package installed in Robolectric's package manager
 * with a label and a blue icon. The first test opens the screen with both switches and checks its
 * label, icon and title. It also checks that tapping each row container toggles its switch and
 * writes or removes the package in rule.db or ignored_apps.db. The second test opens the screen as
 * a card does: the whitelist row is hidden, and the ignore switch reflects an existing ignore
 * entry.
 */
package org.solveto.notiflog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.solveto.notif.AppResources;
import org.solveto.notif.manager.IgnoredAppManager;

/**
 * Issue 7, advanced app settings: NLAdvancedAppSettingsActivity for one installed test package.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensAdvancedAppSettingsTest {

    /**
     * Package the screen is opened for in every test.
     */
    static final String PKG = "com.example.maps";
    NLApplication app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.restart();
        // A minimal fake installed package; nonLocalizedLabel is the label the screen must show.
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.nonLocalizedLabel = "Maps Pro";
        shadowOf(app.getPackageManager()).installPackage(info);
        // A ColorDrawable icon lets the test compare the icon shown on screen by its colour.
        shadowOf(app.getPackageManager()).setApplicationIcon(PKG, new ColorDrawable(Color.BLUE));
    }

    @Test
    public void showsTheAppAndKeepsBothSwitches() {
        // With both flags true, the screen shows both switches, as the checks below need.
        NLAdvancedAppSettingsActivity activity = Robolectric.buildActivity(NLAdvancedAppSettingsActivity.class,
                NLAdvancedAppSettingsActivity.createIntent(app, PKG, true, true)).setup().get();

        assertEquals("Maps Pro", ((TextView) activity.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(Color.BLUE, ((ColorDrawable) ((ImageView) activity.findViewById(AppResources.IdRes.icon))
                .getDrawable()).getColor());
        assertEquals("Advanced app settings", activity.getSupportActionBar().getTitle().toString());
        Switch whitelist = activity.findViewById(AppResources.IdRes.whitelist_switch);
        Switch ignore = activity.findViewById(AppResources.IdRes.ignore_app_switch);
        assertFalse(whitelist.isChecked());
        assertFalse(ignore.isChecked());

        // The taps go to the containers, not the switches, so tapping a whole row must toggle the
        // switch inside it.
        activity.findViewById(AppResources.IdRes.whitelist_switch_container).performClick();
        activity.findViewById(AppResources.IdRes.ignore_app_switch_container).performClick();

        assertTrue(whitelist.isChecked());
        assertTrue(ignore.isChecked());
        // kept in rule.db and ignored_apps.db
        assertTrue(TestApp.dbHas("rule.db", "whitelist", PKG));
        assertTrue(TestApp.dbHas("ignored_apps.db", "ignoredapp", PKG));

        // Tapping the switch itself turns ignore off again and must remove the row from
        // ignored_apps.db.
        ignore.performClick();
        assertFalse(ignore.isChecked());
        assertFalse(TestApp.dbHas("ignored_apps.db", "ignoredapp", PKG));
    }

    @Test
    public void fromACardOnlyTheIgnoreSwitchShowsWithItsState() {
        // Already ignored before the screen opens, so the switch must start checked.
        IgnoredAppManager.getInstance(app).add(PKG);

        // what a card's long-press "Advanced" starts
        NLAdvancedAppSettingsActivity activity = Robolectric.buildActivity(NLAdvancedAppSettingsActivity.class,
                NLAdvancedAppSettingsActivity.createIntent(app, PKG, false, true)).setup().get();

        // With the first flag false, the whitelist row is gone while the ignore row stays visible.
        assertEquals(View.GONE, activity.findViewById(AppResources.IdRes.whitelist_switch_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(AppResources.IdRes.ignore_app_switch_container).getVisibility());
        assertTrue(((Switch) activity.findViewById(AppResources.IdRes.ignore_app_switch)).isChecked());
    }
}
