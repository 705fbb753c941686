/*
 * Exercises the history rules through NotifLogNotifService. Each test restarts the app, connects a
 * listener and posts StatusBarNotifications whose post times rise with their id. It waits with
 * settle() for background work, then reads the HISTORY bucket from NotifManager, and sometimes
 * reads notif.db through NotifSqlOpenHelper. The tests cover trimming when max_history_notif_count
 * is lowered, a lowering that lands while a worker callback is still running, a stored row that
 * cannot be read back, large icons reloaded after a restart, notification flags, and historic chat
 * messages surviving a rebuild through NotificationCache.
 */
package org.solveto.notif.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.solveto.notiflog.TestApp.builder;
import static org.solveto.notiflog.TestApp.sbn;
import static org.solveto.notiflog.TestApp.settle;

import android.app.Application;
import android.app.Notification;
import android.app.Person;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.solveto.lib.spam.model.NotifModel;
import org.solveto.lib.spam.model.PersistNotifM;
import org.solveto.notiflog.NLSettingsActivity;
import org.solveto.notiflog.TestApp;
import org.solveto.notiflog.service.NotifLogNotifService;

/**
 * The rules the stored history rests on, each through the listener service as Android drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class DataHistoryRulesTest {

    /**
     * Application returned by TestApp.restart(); NotifManager, NotificationCache and
     * NotifSqlOpenHelper are all looked up against it.
     */
    private Application app;
    /**
     * Listener started fresh for each test; post() feeds it directly instead of going through the
     * system.
     */
    private NotifLogNotifService service;
    /**
     * Base time for every post, fixed once per test so the id offsets added in post() stay
     * comparable.
     */
    private long now;

    /**
     * Runs before each test so history from an earlier test does not carry over into the next one.
     */
    @Before
    public void startListener() throws Exception {
        app = TestApp.restart();
        service = TestApp.startListener();
        now = System.currentTimeMillis();
    }

    private void post(String pkg, int id, Notification notification) {
        // The post time is now plus id seconds, so id 3 is stamped now + 3000 ms and a higher id
        // always counts as newer.
        service.onNotificationPosted(sbn(pkg, id, null, notification, now + id * 1000L));
    }

    @Test
    public void loweringMaxHistoryTrimsMemoryAndStore() {
        // Four posts, from Mail 1 (oldest) to Mail 4 (newest), all stored before the limit is
        // changed.
        for (int i = 1; i <= 4; i++) {
            post("com.example.mail", i, builder("Mail " + i, "body").build());
        }
        // Waits for the store work of the four posts before the settings screen opens.
        settle();

        // The user enters 2 for max_history_notif_count on the settings screen.
        NLSettingsActivity screen = Robolectric.buildActivity(NLSettingsActivity.class).setup().get();
        // The settings screen hosts its PreferenceFragment in android.R.id.content, so the
        // preference is changed the way a user would edit it.
        PreferenceFragment settings = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) settings.findPreference(Settings2.MAX_HISTORY_NOTIF_COUNT)).setText("2");
        // A fifth post after the limit drops to 2: of Mail 1 to Mail 5 only the two newest may
        // remain, so three entries are dropped.
        post("com.example.mail", 5, builder("Mail 5", "body").build());
        settle();

        // History comes back newest first: index 0 must be Mail 5 and index 1 Mail 4.
        List<NotifModel> history = NotifManager.getInstance(app).getNotifs(NotifManager.NotifBucket.HISTORY);
        assertEquals(2, history.size());
        assertEquals("Mail 5", history.get(0).getNotif().title);
        assertEquals("Mail 4", history.get(1).getNotif().title);
        // The dropped rows are gone from notif.db too, not only from memory.
        assertEquals(2, new NotifSqlOpenHelper(app).getNotifsByType(NotifManager.NotifBucket.HISTORY, false).size());
    }

    @Test
    public void loweringMaxHistoryWaitsForTheWorkerAddingAnEntry() throws Exception {
        for (int i = 1; i <= 3; i++) {
            post("com.example.mail", i, builder("Mail " + i, "body").build());
        }
        settle();
        NLSettingsActivity screen = Robolectric.buildActivity(NLSettingsActivity.class).setup().get();
        PreferenceFragment settings = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        NotifManager manager = NotifManager.getInstance(app);

        // The worker is adding a fourth entry (its callback runs holding the lock) when the user
        // enters 2; the list it holds must not change under it.
        CountDownLatch adding = new CountDownLatch(1), lowered = new CountDownLatch(1);
        // Single-slot array, because the lambda can only capture effectively final locals; it
        // hands back the size the callback saw.
        int[] seen = new int[1];
        // The callback runs on the worker while the fourth entry is being added, and the test
        // holds it there to make the lowering overlap it.
        manager.addNotifAndNotify(sbn("com.example.mail", 4, null, builder("Mail 4", "body").build(), now + 4000),
                NotifManager.NotifBucket.HISTORY, null, model -> {
                    // Tells the test thread that the callback has started, so setText runs while
                    // the callback is still inside.
                    adding.countDown();
                    try {
                        // Waits at most one second; if setText is held waiting for the lock the
                        // callback holds, countDown is not reached, and the timeout lets the
                        // callback finish instead of deadlocking.
                        lowered.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    // Read while still inside the callback, after the user has entered 2.
                    seen[0] = manager.getNotifs(NotifManager.NotifBucket.HISTORY).size();
                });
        // Blocks until the worker is inside the callback.
        adding.await();
        ((EditTextPreference) settings.findPreference(Settings2.MAX_HISTORY_NOTIF_COUNT)).setText("2");
        // Releases the callback if it is still waiting.
        lowered.countDown();
        settle();

        // 4 proves the list did not shrink under the running callback; 2 afterwards proves the
        // trim still happened once it returned.
        assertEquals(4, seen[0]);
        assertEquals(2, manager.getNotifs(NotifManager.NotifBucket.HISTORY).size());
    }

    @Test
    public void unreadableRowDoesNotHideTheHistoryAfterIt() throws Exception {
        // The first of three posts; readable rows on both sides of the bad one show that loading
        // continues past it.
        post("com.example.mail", 1, builder("Before", "ok").build());
        // A message carrying an image: its android.net.Uri is written to the row but Jackson
        // can't read it back.
        Notification.MessagingStyle.Message photo = new Notification.MessagingStyle.Message(
                "photo", now, new Person.Builder().setName("Bob").build())
                .setData("image/jpeg", Uri.parse("content://com.example.chat/photo/1"));
        Notification chat = builder("Bob", "photo")
                .setStyle(new Notification.MessagingStyle(new Person.Builder().setName("Me").build())
                        .addMessage(photo))
                .build();
        // The chat post, id 2, falls between Before (id 1) and After (id 3) in post time.
        post("com.example.chat", 2, chat);
        post("com.example.mail", 3, builder("After", "ok").build());
        settle();

        // A restart drops the in-memory lists, so the history below is read back from notif.db.
        TestApp.restart();
        List<NotifModel> history = NotifManager.getInstance(app).getNotifs(NotifManager.NotifBucket.HISTORY);
        // Two, not three: the chat row that cannot be read is left out, while the rows before and
        // after it still load, newest first.
        assertEquals(2, history.size());
        assertEquals("After", history.get(0).getNotif().title);
        assertEquals("Before", history.get(1).getNotif().title);
    }

    @Test
    public void rebuiltNotificationGetsItsLargeIconBackFromDisk() throws Exception {
        // A 64 by 64 bitmap filled with one colour gives the notification a real large icon to
        // store.
        Bitmap avatar = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        avatar.eraseColor(0xff3366cc);
        post("com.example.chat", 1, builder("Anna", "hi").setLargeIcon(Icon.createWithBitmap(avatar)).build());
        settle();

        // Restart so the model comes from the database rather than from memory.
        TestApp.restart();
        NotifModel model = NotifManager.getInstance(app).getNotifs(NotifManager.NotifBucket.HISTORY).get(0);
        // Loaded rows carry no images; they are read from the img files when needed.
        assertNull(((PersistNotifM) model.getNotif()).largeIcon2);
        // Rebuilding the Notification from the loaded model must bring the large icon back, even
        // though the model itself holds none.
        Notification rebuilt = NotificationCache.getInstance(app).getNotification(app, model, true);
        assertNotNull(rebuilt.getLargeIcon());
    }

    @Test
    public void modelGivesTheNotificationsFlags() {
        post("com.example.mail", 1, builder("Mail", "body").setOnlyAlertOnce(true).build());
        settle();

        NotifModel model = NotifManager.getInstance(app).getNotifs(NotifManager.NotifBucket.HISTORY).get(0);
        // Masks out FLAG_ONLY_ALERT_ONCE alone, so other flags set on the notification do not
        // affect the check.
        assertEquals(Notification.FLAG_ONLY_ALERT_ONCE, model.getFlags() & Notification.FLAG_ONLY_ALERT_ONCE);
    }

    @Test
    public void rebuiltChatKeepsItsHistoricMessages() {
        Person anna = new Person.Builder().setName("Anna").build();
        // One current message and one historic message one minute earlier (now - 60000 ms).
        Notification chat = builder("Anna", "hi")
                .setStyle(new Notification.MessagingStyle(new Person.Builder().setName("Me").build())
                        .addMessage("hi", now, anna)
                        .addHistoricMessage(new Notification.MessagingStyle.Message("earlier", now - 60000, anna)))
                .build();
        post("com.example.chat", 1, chat);
        settle();

        NotifModel model = NotifManager.getInstance(app).getNotifs(NotifManager.NotifBucket.HISTORY).get(0);
        Notification rebuilt = NotificationCache.getInstance(app).getNotification(app, model, true);
        // The historic message must survive the rebuild under EXTRA_HISTORIC_MESSAGES, exactly one
        // of it.
        assertNotNull(rebuilt.extras.getParcelableArray(Notification.EXTRA_HISTORIC_MESSAGES));
        assertEquals(1, rebuilt.extras.getParcelableArray(Notification.EXTRA_HISTORIC_MESSAGES).length);
    }
}
