/*
 * Tests what the launcher list shows. Without listener access it shows two tutorial cards. With
 * access, notifications from two apps appear newest first. A card whose holder is recycled keeps
 * the content of its latest binding, even when an older background fetch finishes after the newer
 * one. Card contents load asynchronously, so tests wait with waitFor or hold the fetches back and
 * run them in a chosen order.
 */
package org.solveto.notiflog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.solveto.notif.ui.adapter.NotifRvAdapter;
import org.solveto.notiflog.service.NotifLogNotifService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class UiLauncherTest {

    @Before
    public void setUp() throws Exception {
        TestApp.restart();
    }

    /**
     * With no access granted, exactly two cards appear: the welcome card, titled with the app
     * name, followed by the permission card.
     */
    @Test
    public void launcherShowsWelcomeTutorial() throws Exception {
        NLMainActivity activity = TestApp.launch().get();
        String app = activity.getString(R.string.app_name);
        String welcome = activity.getString(R.string.tutorial_welcome_title, app);
        String permission = activity.getString(R.string.tutorial_permission_title);
        // Polls until the welcome text is rendered, since card text arrives after the list is
        // first bound.
        TestApp.waitFor(() -> String.join("\n", TestApp.cardTexts(activity)).contains(welcome));
        List<String> cards = TestApp.cardTexts(activity);
        assertEquals(cards.toString(), 2, cards.size());
        assertTrue(cards.toString(), cards.get(0).contains(welcome));
        assertTrue(cards.toString(), cards.get(1).contains(permission));
    }

    /**
     * Both notifications share the same time, so only posting order decides the order, and chat,
     * posted second, must come first.
     */
    @Test
    public void twoAppsNotificationsShowNewestFirst() throws Exception {
        TestApp.grantAccess();
        NotifLogNotifService service = TestApp.startListener();
        NLMainActivity activity = TestApp.launch().get();

        long now = System.currentTimeMillis();
        service.onNotificationPosted(TestApp.mailNotification(now));
        service.onNotificationPosted(TestApp.chatNotification(now));
        TestApp.waitFor(() -> String.join("\n", TestApp.cardTexts(activity)).contains("You have mail"));

        RecyclerView rv = TestApp.list(activity);
        NotifRvAdapter adapter = (NotifRvAdapter) rv.getAdapter();
        assertEquals(2, adapter.getModelSection().size());
        assertEquals("com.example.chat", adapter.getModelSection().get(0).getPackageName());
        assertEquals("com.example.mail", adapter.getModelSection().get(1).getPackageName());

        List<String> cards = TestApp.cardTexts(activity);
        // Finds each card's position from its rendered title and text. A card that is not found
        // stays at -1, which fails the assert below.
        int chat = -1, mail = -1;
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).contains("Chat|Hello there")) chat = i;
            if (cards.get(i).contains("Mail|You have mail")) mail = i;
        }
        // Chat must be found, and mail must come after it in the rendered order as well as in the
        // model.
        assertTrue(cards.toString(), chat >= 0 && mail > chat);
    }

    @Test
    public void reboundCardKeepsItsNewContentWhenAnEarlierFetchArrives() throws Exception {
        TestApp.grantAccess();
        NotifLogNotifService service = TestApp.startListener();
        NLMainActivity activity = TestApp.launch().get();
        // Card contents are fetched in the background; here they wait until run below.
        List<Runnable> fetches = new ArrayList<>();
        // Background fetches are queued in fetches instead of running, so the test controls the
        // order in which they complete.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        long now = System.currentTimeMillis();
        TestApp.post(service, TestApp.mailNotification(now));
        TestApp.post(service, TestApp.chatNotification(now));
        NotifRvAdapter adapter = TestApp.adapter(activity);
        RecyclerView.ViewHolder holder = TestApp.holder(activity, 1, TestApp.indexOf(activity, "com.example.mail"));

        // The mail card's holder is recycled for chat, whose content arrives before mail's.
        int pending = fetches.size();
        // Rebinds the holder that showed mail to chat's flat position in section 1, as
        // RecyclerView does when it recycles a holder.
        adapter.onBindViewHolder(holder, adapter.getFlatPosition(1, TestApp.indexOf(activity, "com.example.chat")));
        // Runs chat's fetch first and idles, so its result is delivered to the holder before any
        // older fetch finishes.
        fetches.remove(pending).run();
        TestApp.idle();
        // Now the earlier fetches, mail's among them, complete late and must not overwrite the
        // chat content.
        for (Runnable fetch : fetches) fetch.run();
        TestApp.idle();

        assertTrue(TestApp.text(holder.itemView), TestApp.text(holder.itemView).contains("Hello there"));
    }
}
