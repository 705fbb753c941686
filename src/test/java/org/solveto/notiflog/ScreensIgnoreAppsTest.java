/*
 * Tests NLIgnoreAppActivity over four fake installed apps. open() builds the screen and waits
 * until its RecyclerView adapter has rows. labels() lays the RecyclerView out and reads the label
 * of each row on screen. The tests cover alphabetical order, word-prefix search, and select all
 * writing to ignored_apps.db so the listener stops storing those apps. They also cover a list that
 * loads before the screen resumes, and a first-time snackbar shown only once.
 */
package org.solveto.notiflog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.solveto.notif.AppResources;
import org.solveto.notif.manager.IgnoredAppManager;
import org.solveto.notif.manager.NotifManager;
import org.solveto.lib.spam.model.NotifModel;
import org.solveto.notiflog.service.NotifLogNotifService;

/**
 * Issue 7, ignore apps: NLIgnoreAppActivity over four installed test packages.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensIgnoreAppsTest {

    /**
     * Restarted application whose package manager receives the four test apps.
     */
    NLApplication app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.restart();
        // The labels mix upper and lower case on purpose, so that sorting has to ignore case.
        install("com.example.zebra", "Zebra Notes");
        install("com.example.mail", "alpha Mail");
        install("com.example.maps", "Maps Pro");
        install("com.example.chat", "Beta Chat");
    }

    /**
     * Installs a minimal enabled package whose non-localized label is the text the list shows.
     */
    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private ActivityController<NLIgnoreAppActivity> open() throws Exception {
        ActivityController<NLIgnoreAppActivity> controller = Robolectric.buildActivity(NLIgnoreAppActivity.class).setup();
        final RecyclerView rv = controller.get().findViewById(AppResources.IdRes.recycler_view);
        // The apps load in the background, so the test polls until the adapter holds at least one
        // row.
        TestApp.waitFor(() -> rv.getAdapter().getItemCount() > 0);
        return controller;
    }

    private List<String> labels(NLIgnoreAppActivity activity) {
        RecyclerView rv = activity.findViewById(AppResources.IdRes.recycler_view);
        // Forces a layout pass so that row views exist; only laid-out children are read.
        TestApp.layout(rv);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            labels.add(((TextView) rv.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return labels;
    }

    @Test
    public void listsInstalledAppsButThisOneAlphabetically() throws Exception {
        NLIgnoreAppActivity activity = open().get();

        List<String> labels = labels(activity);
        // Sorted ignoring case: alpha, Beta, Maps, Zebra. Ordered by raw character codes, every
        // capitalised label would come before alpha Mail.
        assertEquals(Arrays.asList("alpha Mail", "Beta Chat", "Maps Pro", "Zebra Notes"), labels);
    }

    @Test
    public void searchMatchesAnyWordPrefix() throws Exception {
        final NLIgnoreAppActivity activity = open().get();

        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu()
                .findItem(AppResources.IdRes.search).getActionView();
        // "ma" matches Maps Pro by its first word and alpha Mail only by its second; Beta Chat and
        // Zebra Notes have no word starting with it.
        search.setQuery("ma", false);
        final RecyclerView rv = activity.findViewById(AppResources.IdRes.recycler_view);
        // Waits for the filtered adapter to come down to exactly two rows before reading labels.
        TestApp.waitFor(() -> rv.getAdapter().getItemCount() == 2);

        assertEquals(Arrays.asList("alpha Mail", "Maps Pro"), labels(activity));
    }

    @Test
    public void selectAllIsKeptAndAnIgnoredAppIsNotRecorded() throws Exception {
        NLIgnoreAppActivity activity = open().get();

        // select_all checks every row; idle() runs the work this queues on the main looper.
        shadowOf(activity).clickMenuItem(AppResources.IdRes.select_all);
        TestApp.idle();
        RecyclerView rv = activity.findViewById(AppResources.IdRes.recycler_view);
        TestApp.layout(rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            assertTrue(((CheckBox) rv.getChildAt(i).findViewById(AppResources.IdRes.enable_toggle)).isChecked());
        }

        // Opens the database file directly and read-only, to prove the four selections were
        // written and not only shown.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ignored_apps.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT * FROM ignoredapp", null);
        assertEquals(4, c.getCount());
        c.close();
        db.close();

        // A fresh listener service checks that the selections take effect on posts.
        NotifLogNotifService service = Robolectric.buildService(NotifLogNotifService.class).create().get();
        long now = System.currentTimeMillis();
        // com.example.maps is now ignored, so this post must not be stored.
        service.onNotificationPosted(TestApp.sbn("com.example.maps", 1, "Route", "Route text", now));
        // com.example.other is neither installed nor ignored, so it is the single stored entry.
        TestApp.post(service, TestApp.sbn("com.example.other", 2, "Other", "Other text", now + 1));
        List<NotifModel> history = NotifManager.getInstance(app).getNotifs(NotifManager.NotifBucket.HISTORY);
        assertEquals(1, history.size());
        assertEquals("com.example.other", history.get(0).getPackageName());

        // again: every row is unchecked and leaves the list
        shadowOf(activity).clickMenuItem(AppResources.IdRes.select_all);
        // A second select_all, with every row checked, empties the ignore list.
        assertTrue(IgnoredAppManager.getInstance(app).getIgnoredApps().isEmpty());
    }

    @Test
    public void appsLoadedBeforeResumeAreShown() throws Exception {
        // The list loads while the screen is not yet (or no longer) resumed.
        ActivityController<NLIgnoreAppActivity> controller = Robolectric.buildActivity(NLIgnoreAppActivity.class).create().start();
        // The screen's first fragment holds the background load in a private loadTask field, which
        // is read here by reflection.
        Object fragment = controller.get().getSupportFragmentManager().getFragments().get(0);
        android.os.AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(fragment, "loadTask");
        // Waits for the load to finish while the screen is only started, so its result arrives
        // before the resume.
        TestApp.waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);

        // Completes the lifecycle; the apps loaded earlier must then show, in order.
        controller.postCreate(null).resume();

        assertEquals(Arrays.asList("alpha Mail", "Beta Chat", "Maps Pro", "Zebra Notes"), labels(controller.get()));
    }

    @Test
    public void firstTimeSnackbarShowsOnce() throws Exception {
        ActivityController<NLIgnoreAppActivity> first = open();
        Snackbar.SnackbarLayout bar = TestApp.snackbar(first.get());
        assertNotNull(bar);
        TextView action = bar.findViewById(android.support.design.R.id.snackbar_action);
        // The action is tapped and the screen torn down; a second opening of the screen must then
        // show no snackbar.
        action.performClick();
        TestApp.idle();
        first.pause().stop().destroy();

        NLIgnoreAppActivity second = open().get();
        // Null: the snackbar belongs to the first opening only.
        assertNull(TestApp.snackbar(second));
    }
}
