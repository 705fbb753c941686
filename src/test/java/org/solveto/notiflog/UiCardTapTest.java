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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class UiCardTapTest {

    NotifLogNotifService service;
    NLMainActivity activity;

    @Before
    public void setUp() throws Exception {
        UiHarness.restartProcess();
        UiHarness.grantAccess();
        service = UiHarness.startListener();
        activity = UiHarness.launch().get();
    }

    void tap(String pkg) {
        UiHarness.waitUntil(() -> UiHarness.indexOf(activity, pkg) >= 0);
        UiHarness.holder(activity, 1, UiHarness.indexOf(activity, pkg)).itemView.findViewById(R.id.card_view).performClick();
        UiHarness.settle();
    }

    @Test
    public void tapSendsContentIntent() {
        PendingIntent open = PendingIntent.getActivity(activity, 1, new Intent("com.example.mail.OPEN"), PendingIntent.FLAG_IMMUTABLE);
        service.onNotificationPosted(UiHarness.sbn("com.example.mail", 1, "Mail", "You have mail", System.currentTimeMillis(), open));
        shadowOf(UiHarness.app()).clearNextStartedActivities();
        tap("com.example.mail");
        assertEquals("com.example.mail.OPEN", shadowOf(UiHarness.app()).getNextStartedActivity().getAction());
    }

    @Test
    public void tapWithoutIntentToasts() {
        service.onNotificationPosted(UiHarness.sbn("com.example.mail", 1, "Mail", "You have mail", System.currentTimeMillis(), null));
        tap("com.example.mail");
        assertEquals(activity.getString(R.string.notif_clicked_no_action_associated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapWithCancelledIntentToasts() {
        PendingIntent open = PendingIntent.getActivity(activity, 1, new Intent("com.example.mail.OPEN"), PendingIntent.FLAG_IMMUTABLE);
        service.onNotificationPosted(UiHarness.sbn("com.example.mail", 1, "Mail", "You have mail", System.currentTimeMillis(), open));
        open.cancel();
        tap("com.example.mail");
        assertEquals(activity.getString(R.string.notif_pending_intent_cancelled), ShadowToast.getTextOfLatestToast());
    }
}
