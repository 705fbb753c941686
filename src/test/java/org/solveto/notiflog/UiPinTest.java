package org.solveto.notiflog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.solveto.notiflog.service.NotifLogNotifService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class UiPinTest {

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

    /** Long-press the card, then pick the popup's entry. */
    void popup(NLMainActivity activity, int section, int index, String entry) {
        UiHarness.holder(activity, section, index).itemView.findViewById(R.id.card_view).performLongClick();
        UiHarness.settle();
        PopupWindow window = shadowOf(UiHarness.app()).getLatestPopupWindow();
        ListView list = UiHarness.find(window.getContentView(), ListView.class);
        int pos = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(list.getAdapter().getItem(i))) pos = i;
        }
        assertTrue(entry, pos >= 0);
        list.performItemClick(null, pos, pos);
        UiHarness.settle();
    }

    @Test
    public void pinAndUnpinAreKeptAfterRestart() throws Exception {
        String pin = activity.getString(R.string.notif_view_dialog_option_pin_to_top);
        popup(activity, 1, UiHarness.indexOf(activity, "com.example.chat"), pin);
        popup(activity, 1, UiHarness.indexOf(activity, "com.example.mail"), pin);
        // Pinned goes to the top of the pinned section, the last pinned first.
        assertEquals(-1, UiHarness.indexOf(activity, "com.example.mail"));
        assertEquals(0, UiHarness.pinnedIndexOf(activity, "com.example.mail"));
        assertEquals(1, UiHarness.pinnedIndexOf(activity, "com.example.chat"));

        UiHarness.restartProcess();
        NLMainActivity again = UiHarness.launch().get();
        UiHarness.waitUntil(() -> UiHarness.pinnedIndexOf(again, "com.example.chat") >= 0);
        int mail = UiHarness.pinnedIndexOf(again, "com.example.mail");
        assertTrue(mail >= 0 && mail < UiHarness.pinnedIndexOf(again, "com.example.chat"));
        assertEquals(-1, UiHarness.indexOf(again, "com.example.mail"));

        popup(again, 0, mail, again.getString(R.string.notif_view_dialog_option_unpin));
        assertEquals(-1, UiHarness.pinnedIndexOf(again, "com.example.mail"));
        assertEquals(0, UiHarness.indexOf(again, "com.example.mail"));

        UiHarness.restartProcess();
        NLMainActivity third = UiHarness.launch().get();
        UiHarness.waitUntil(() -> UiHarness.indexOf(third, "com.example.mail") >= 0);
        assertEquals(-1, UiHarness.pinnedIndexOf(third, "com.example.mail"));
        assertEquals(0, UiHarness.indexOf(third, "com.example.mail"));
        assertTrue(UiHarness.pinnedIndexOf(third, "com.example.chat") >= 0);
    }
}
