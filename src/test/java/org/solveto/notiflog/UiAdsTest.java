package org.solveto.notiflog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.solveto.notiflog.ui.NLNotifView;

@RunWith(RobolectricTestRunner.class)
public class UiAdsTest {

    @Before
    public void setUp() throws Exception {
        TestApp.restart();
    }

    @Test
    public void bannerSitsInTheNotifViewAndFollowsItsLifecycle() throws Exception {
        ActivityController<NLMainActivity> controller = TestApp.launch();
        NLNotifView notifView = (NLNotifView) controller.get().findViewById(R.id.notif_view);

        // The banner is the NotifView's last child, under the list, with the ad id for the
        // (light) screen background.
        View last = notifView.getChildAt(notifView.getChildCount() - 1);
        assertTrue(last instanceof AdView);
        AdView ad = (AdView) last;
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(ad.getHeight() > 0);

        // It stays in place, the one banner, when the launcher is left and opened again.
        controller.pause().stop();
        controller.start().resume();
        assertEquals(ad, notifView.getChildAt(notifView.getChildCount() - 1));
    }
}
