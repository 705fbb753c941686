/*
 * Checks what a tap on a notification card in the launcher does: a card whose notification carries
 * a content intent sends that intent, a card with none shows one toast, and a card whose intent
 * was cancelled shows another. Each test resets the app, grants listener access, starts the
 * listener service and launches the main activity in setUp. It then feeds a notification straight
 * into the service's onNotificationPosted and taps the card through tap before asserting.
 */
package org.solveto.notiflog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.solveto.notiflog.service.NotifLogNotifService;

/**
 * The tall 400x1400dp screen gives the RecyclerView room to lay out rows as views, since it only
 * binds rows that fit on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class UiCardTapTest {

    NotifLogNotifService service;
    NLMainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestApp.restart();
        TestApp.grantAccess();
        service = TestApp.startListener();
        activity = TestApp.launch().get();
    }

    /**
     * Waits until the package shows in section 1, since a freshly posted card need not be in the
     * list yet. It then clicks the card_view inside that row's holder and settles, so the toast or
     * started activity exists before the assert.
     */
    void tap(String pkg) {
        TestApp.waitFor(() -> TestApp.indexOf(activity, pkg) >= 0);
        TestApp.holder(activity, 1, TestApp.indexOf(activity, pkg)).itemView.findViewById(R.id.card_view).performClick();
        TestApp.settle();
    }

    @Test
    public void tapSendsContentIntent() {
        PendingIntent open = PendingIntent.getActivity(activity, 1, new Intent("com.example.mail.OPEN"), PendingIntent.FLAG_IMMUTABLE);
        long now = System.currentTimeMillis();
        service.onNotificationPosted(TestApp.sbn("com.example.mail", 1, null,
                TestApp.builder("Mail", "You have mail").setWhen(now).setContentIntent(open).build(), now));
        // Drops activities started earlier, such as by the launch, so getNextStartedActivity
        // returns the one the tap sent.
        shadowOf(TestApp.app()).clearNextStartedActivities();
        tap("com.example.mail");
        assertEquals("com.example.mail.OPEN", shadowOf(TestApp.app()).getNextStartedActivity().getAction());
    }

    @Test
    public void tapWithoutIntentToasts() {
        // This sbn overload takes a plain title and text and sets no content intent, which is the
        // case that must toast.
        service.onNotificationPosted(TestApp.sbn("com.example.mail", 1, "Mail", "You have mail", System.currentTimeMillis()));
        tap("com.example.mail");
        assertEquals(activity.getString(R.string.notif_clicked_no_action_associated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapWithCancelledIntentToasts() {
        PendingIntent open = PendingIntent.getActivity(activity, 1, new Intent("com.example.mail.OPEN"), PendingIntent.FLAG_IMMUTABLE);
        long now = System.currentTimeMillis();
        service.onNotificationPosted(TestApp.sbn("com.example.mail", 1, null,
                TestApp.builder("Mail", "You have mail").setWhen(now).setContentIntent(open).build(), now));
        // Cancelled after posting, so the card still holds the PendingIntent but sending it fails
        // and the tap falls back to the cancelled-intent toast.
        open.cancel();
        tap("com.example.mail");
        assertEquals(activity.getString(R.string.notif_pending_intent_cancelled), ShadowToast.getTextOfLatestToast());
    }
}
