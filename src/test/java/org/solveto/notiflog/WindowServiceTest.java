/*
 * Tests the floating-window service: how it starts after boot, its foreground notification, crash
 * reporting while it runs, and how it stops. Each test restarts the app. The boot receiver starts
 * the service only when both the overlay permission and the show-floatie setting are on. The
 * running service shows an ongoing notification on the "floatie" channel and adds a minimized
 * window and a full window. A tap on that notification leads to the main activity, which opens
 * settings once. stopWindow makes the service stop itself and remove both windows.
 */
package org.solveto.notiflog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import net.hockeyapp.android.CrashManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;
import org.solveto.notif.manager.Settings2;
import org.solveto.notif.ui.StatusBarMinimized;
import org.solveto.notiflog.receiver.BootReceiver;
import org.solveto.notiflog.service.NLStatusBarWindowService;
import org.solveto.notiflog.ui.NLStatusBarFull;

/** Starting, the foreground notification, crash reporting and stopping of the floating window. */
@RunWith(RobolectricTestRunner.class)
public class WindowServiceTest {

    @Before
    public void setUp() throws Exception {
        TestApp.restart();
    }

    @Test
    public void bootStartsEnabledWindowInForegroundWithStrip() {
        // Both conditions for starting are met: overlay permission and the show-floatie setting.
        ShadowSettings.setCanDrawOverlays(true);
        Settings2.getInstance(TestApp.app()).setShowFloatie(true);

        new BootReceiver().onReceive(TestApp.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(TestApp.app()).getNextStartedService();
        assertEquals(NLStatusBarWindowService.class.getName(), started.getComponent().getClassName());
        // The receiver only queues a start request, so the test builds the service from the
        // captured intent and drives create and startCommand itself.
        NLStatusBarWindowService service = Robolectric.buildService(NLStatusBarWindowService.class, started)
                .create().startCommand(0, 1).get();
        // Running the main looper for 1000 ms lets the service finish adding its windows before
        // they are checked.
        TestApp.runFor(1000);

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("floatie", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(TestApp.window(StatusBarMinimized.class));
        assertNotNull(TestApp.window(NLStatusBarFull.class));
    }

    @Test
    public void bootLeavesWindowOffWhenNotAllowed() {
        Settings2.getInstance(TestApp.app()).setShowFloatie(true);
        // The setting is on but the overlay is denied, so no service may be started.
        ShadowSettings.setCanDrawOverlays(false);

        new BootReceiver().onReceive(TestApp.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertNull(shadowOf(TestApp.app()).getNextStartedService());
    }

    @Test
    public void tappingForegroundNotificationOpensMainWithSettings() {
        NLStatusBarWindowService service = TestApp.startWindowService().get();
        Notification n = shadowOf(service).getLastForegroundNotification();

        // getSavedIntent exposes the intent inside the notification's PendingIntent, which is then
        // launched through setup to a resumed activity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NLMainActivity.class.getName(), tap.getComponent().getClassName());
        ActivityController<NLMainActivity> main = Robolectric.buildActivity(NLMainActivity.class, tap).setup();
        TestApp.settle();

        // A main activity launched from that tap must go straight on to the settings screen.
        Intent next = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(NLSettingsActivity.class.getName(), next.getComponent().getClassName());
        // Recreated (a rotation), the launcher does not open settings again.
        main.recreate();
        TestApp.settle();
        assertNull(shadowOf(TestApp.app()).getNextStartedActivity());
    }

    @Test
    public void crashReportingRegisteredWhileWindowRuns() {
        TestApp.startWindowService();

        // The library's static identifier must equal the app identifier its own Util reads, which
        // shows CrashManager was registered.
        assertEquals(net.hockeyapp.android.utils.Util.getAppIdentifier(TestApp.app()), ReflectionHelpers.getStaticField(CrashManager.class, "identifier"));
    }

    @Test
    public void windowCrashHandlerHandsTheCrashOn() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Stands for the process's handler (Android's, which reports the crash and ends the app).
        RuntimeException crash = new RuntimeException("crash");
        Throwable[] received = new Throwable[1];
        // This handler is installed before the service starts, so the service's handler is set
        // over it. The test then calls the current default handler and expects the same exception
        // to be passed down. fail() is reached only if the chain returns without throwing.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            received[0] = e;
            throw new IllegalStateException("process ended");
        });
        try {
            TestApp.startWindowService();
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            fail();
        } catch (IllegalStateException ended) {
            assertSame(crash, received[0]);
        } finally {
            // The previous handler is restored even if assertions fail, so later tests keep the
            // usual handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void stoppingRemovesBothWindows() {
        ServiceController<NLStatusBarWindowService> controller = TestApp.startWindowService();
        // The running service holds exactly two windows: the minimized strip and the full sheet.
        assertEquals(2, TestApp.windows().size());

        NLStatusBarWindowService.stopWindow(TestApp.app());
        // stopWindow only queues a start command, which the test delivers as start id 2. The
        // service must stop itself, and destroy then has to remove both windows and clear
        // isRunning.
        controller.withIntent(shadowOf(TestApp.app()).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        TestApp.settle();

        assertNull(TestApp.window(StatusBarMinimized.class));
        assertNull(TestApp.window(NLStatusBarFull.class));
        assertFalse(NLStatusBarWindowService.isRunning());
    }
}
