/*
 * Checks the two reporting paths. The first test expects a reported exception to end up as a
 * .stacktrace file in the app's files directory once the floating window service has registered
 * HockeyApp. The second test expects opening NLIgnoreAppActivity to send one screen-view hit named
 * after the activity class. To do that it swaps a recording Tracker into GA's private tracker
 * field by reflection, so each hit is kept in a list instead of being sent.
 */
package org.solveto.notif.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.solveto.notiflog.NLIgnoreAppActivity;
import org.solveto.notiflog.TestApp;
import org.solveto.notiflog.analytics.GA;
import org.solveto.notiflog.utils.ExceptionUtils;

import com.google.android.gms.analytics.Tracker;

@RunWith(RobolectricTestRunner.class)
public class DataReportingTest {

    @Before
    public void setUp() throws Exception {
        TestApp.restart();
    }

    @Test
    public void reportedExceptionIsSavedForHockeyApp() {
        Application app = RuntimeEnvironment.getApplication();
        // The floating window's NotifViewCallback.onAttached registers HockeyApp while it runs.
        TestApp.startWindowService();

        ExceptionUtils.reportException(new IllegalStateException("listener lost"));

        // Only files ending in .stacktrace count; exactly one must exist, and it must hold the
        // exception's message.
        File[] saved = app.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
        assertEquals(1, saved.length);
        assertTrue(new String(readAll(saved[0])).contains("listener lost"));
    }

    @Test
    public void openedScreenIsTrackedByName() throws Exception {
        List<String> sent = new ArrayList<>();
        // On each send, the recorder stores the hit type found under the &t key, joined with the
        // last screen name set.
        Tracker recorder = new Tracker() {
            String screen;

            @Override
            public void setScreenName(String screenName) {
                screen = screenName;
            }

            @Override
            public void send(Map<String, String> hit) {
                sent.add(hit.get("&t") + " " + screen);
            }
        };
        // The field is private, so setAccessible must come before set replaces the tracker on GA's
        // instance.
        Field trackerField = GA.class.getDeclaredField("tracker");
        trackerField.setAccessible(true);
        trackerField.set(GA.getInstance(TestApp.app()), recorder);

        Robolectric.buildActivity(NLIgnoreAppActivity.class).setup();

        // The list must hold exactly one entry, so opening the screen sends a single screen view
        // and no other hit.
        assertEquals(Arrays.asList("screenview " + NLIgnoreAppActivity.class.getName()), sent);
    }

    /**
     * Reads the whole file; an IOException fails the test as an AssertionError instead of being
     * declared by each caller.
     */
    private static byte[] readAll(File f) {
        try {
            return java.nio.file.Files.readAllBytes(f.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
