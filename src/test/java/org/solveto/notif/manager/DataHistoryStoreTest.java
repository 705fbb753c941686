/*
 * Checks notif.db persistence through the real listener service and NotifManager. The first test
 * posts one notification from a normal app and one from an app on the ignore list, destroys the
 * service and restarts the app. It then expects only the first notification back in HISTORY, with
 * its package, title and text. The second test checks that clearing HISTORY leaves a RECENT row's
 * large icon on disk, by reading the row and its bitmaps straight from NotifSqlOpenHelper.
 */
package org.solveto.notif.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.solveto.notiflog.TestApp.builder;
import static org.solveto.notiflog.TestApp.sbn;
import static org.solveto.notiflog.TestApp.settle;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.service.notification.StatusBarNotification;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.solveto.lib.spam.model.NotifModel;
import org.solveto.lib.spam.model.PersistNotifBase;
import org.solveto.lib.spam.model.PersistNotifM;
import org.solveto.notiflog.TestApp;
import org.solveto.notiflog.service.NotifLogNotifService;

/**
 * Issue 2: what Android hands to the listener is kept in notif.db and is history again after a
 * restart; an ignored app's notification is not kept.
 */
@RunWith(RobolectricTestRunner.class)
public class DataHistoryStoreTest {

    /**
     * Each test starts from TestApp.restart(); the first test calls it again partway through to
     * force a reload.
     */
    @Before
    public void setUp() throws Exception {
        TestApp.restart();
    }

    @Test
    public void postedNotificationSurvivesRestartButIgnoredAppIsNotStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package is registered as ignored before the service sees any post from it.
        IgnoredAppManager.getInstance(app).add("com.example.ignored");

        // Built and created by hand so the test can call the listener callbacks itself and destroy
        // the service afterwards.
        ServiceController<NotifLogNotifService> controller =
                Robolectric.buildService(NotifLogNotifService.class).create();
        NotifLogNotifService service = controller.get();
        // Connect first, as the system would, before any notification is posted.
        service.onListenerConnected();
        long now = System.currentTimeMillis();
        service.onNotificationPosted(sbn("com.example.chat", 1, null, builder("Anna", "See you at 8").build(), now));
        // One millisecond after the first post, and from the ignored package.
        service.onNotificationPosted(sbn("com.example.ignored", 2, null, builder("Ad", "Buy now").build(), now + 1));
        settle();
        // The service is destroyed only after settle(), so the restart below finds everything the
        // posts wrote.
        controller.destroy();

        assertTrue(app.getDatabasePath("notif.db").exists());

        // Second restart: a fresh NotifManager must load its history from notif.db.
        TestApp.restart();
        NotifManager restarted = NotifManager.getInstance(app);

        List<NotifModel> history = restarted.getNotifs(NotifManager.NotifBucket.HISTORY);
        // Exactly one entry: the ignored app's post must not have been stored at all.
        assertEquals(1, history.size());
        assertEquals("com.example.chat", history.get(0).getPackageName());
        assertEquals("Anna", history.get(0).getNotif().title);
        assertEquals("See you at 8", history.get(0).getNotif().text);
    }

    @Test
    public void clearingHistoryKeepsTheImagesOfRecentRows() {
        Application app = RuntimeEnvironment.getApplication();
        // settle() first, so nothing still pending from setUp overlaps the add below.
        settle();
        Bitmap avatar = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        StatusBarNotification chat = sbn("com.example.chat", 1, null,
                builder("Anna", "hi").setLargeIcon(Icon.createWithBitmap(avatar)).build(), System.currentTimeMillis());
        NotifManager manager = NotifManager.getInstance(app);
        // Added straight to RECENT through the manager, with no listener involved.
        manager.addNotif(chat, NotifManager.NotifBucket.RECENT, null);
        // Clearing HISTORY must not delete the image files that a RECENT row still refers to.
        manager.clearNotifs(NotifManager.NotifBucket.HISTORY, null);
        settle();

        NotifSqlOpenHelper store = new NotifSqlOpenHelper(app);
        // The row is found by its StatusBarNotification and its bitmaps are loaded from disk; a
        // non-null largeIcon2 shows that the image survived the clear.
        PersistNotifBase recent = store.findNotif(chat);
        store.loadBitmaps(recent);
        assertNotNull(((PersistNotifM) recent).largeIcon2);
    }
}
