package org.solveto.notiflog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.Snackbar;
import android.widget.Button;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.solveto.notiflog.service.NotifLogNotifService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class UiClearAllTest {

    NLMainActivity activity;

    @Before
    public void setUp() throws Exception {
        UiHarness.restartProcess();
        UiHarness.grantAccess();
        NotifLogNotifService service = UiHarness.startListener();
        activity = UiHarness.launch().get();
        long now = System.currentTimeMillis();
        service.onNotificationPosted(UiHarness.sbn("com.example.mail", 1, "Mail", "You have mail", now - 60000, null));
        service.onNotificationPosted(UiHarness.sbn("com.example.chat", 2, "Chat", "Hello there", now, null));
        UiHarness.waitUntil(() -> UiHarness.adapter(activity).ensureCache().size() == 2);
    }

    void clearAll() {
        activity.findViewById(R.id.fab).performClick();
        UiHarness.settle();
    }

    @Test
    public void clearAllWithUndo() {
        clearAll();
        assertEquals(0, UiHarness.adapter(activity).ensureCache().size());
        Snackbar.SnackbarLayout bar = UiHarness.snackbar(activity);
        assertNotNull(bar);
        UiHarness.find(bar, Button.class).performClick();
        UiHarness.settle();
        assertEquals(2, UiHarness.adapter(activity).ensureCache().size());
        assertEquals(0, UiHarness.indexOf(activity, "com.example.chat"));
        assertTrue(UiHarness.historyRows().containsAll(Arrays.asList("com.example.chat:0", "com.example.mail:0")));
    }

    @Test
    public void clearAllIsCommittedWhenSnackbarCloses() throws Exception {
        clearAll();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        UiHarness.settle();
        // The pinned welcome items stay; the two notifications are gone, also after a restart.
        assertEquals(Arrays.asList(activity.getPackageName() + ":1", activity.getPackageName() + ":1"), UiHarness.historyRows());
        UiHarness.restartProcess();
        NLMainActivity again = UiHarness.launch().get();
        assertEquals(0, UiHarness.adapter(again).ensureCache().size());
    }
}
