package org.solveto.notif.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.lang.reflect.Field;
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

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.utils.Util;

@RunWith(RobolectricTestRunner.class)
public class DataReportingTest {

    @Before
    public void setUp() throws Exception {
        TestApp.restart();
    }

    @Test
    public void reportedExceptionIsSavedForHockeyApp() {
        Application app = RuntimeEnvironment.getApplication();
        // Registered the way NotifViewCallback.onResume registers it, with the manifest's app id.
        CrashManager.register(app, Util.getAppIdentifier(app), new CrashManagerListener() {
            @Override
            public boolean shouldAutoUploadCrashes() {
                return true;
            }
        });

        ExceptionUtils.reportException(new IllegalStateException("listener lost"));

        File[] saved = app.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
        assertEquals(1, saved.length);
        assertTrue(new String(readAll(saved[0])).contains("listener lost"));
    }

    @Test
    public void openedScreenIsTrackedByName() throws Exception {
        NLIgnoreAppActivity screen = Robolectric.buildActivity(NLIgnoreAppActivity.class).setup().get();

        Field trackerField = GA.class.getDeclaredField("tracker");
        trackerField.setAccessible(true);
        Tracker tracker = (Tracker) trackerField.get(GA.getInstance(screen));
        Map<String, String> hit = tracker.getSentHits().get(tracker.getSentHits().size() - 1);
        assertEquals("screenview", hit.get("&t"));
        assertEquals(NLIgnoreAppActivity.class.getName(), hit.get("&cd"));
    }

    private static byte[] readAll(File f) {
        try {
            return java.nio.file.Files.readAllBytes(f.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
