/*
 * Tests pinning and unpinning from a card's popup menu, and that both survive restarts. Section 0
 * holds pinned items and section 1 the rest. pinnedIndexOf and indexOf report a package's row in
 * each section, or -1 when it is absent. The test pins chat and then mail, checks the order,
 * restarts, unpins mail, and restarts again to check that only the unpin changed.
 */
package org.solveto.notiflog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class UiPinTest {

    NLMainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = TestApp.launchWithMailAndChat();
    }

    @Test
    public void pinAndUnpinAreKeptAfterRestart() throws Exception {
        String pin = activity.getString(R.string.notif_view_dialog_option_pin_to_top);
        // Chat is pinned first and mail second, so mail, as the last pinned, should lead the
        // pinned section.
        TestApp.popup(activity, 1, TestApp.indexOf(activity, "com.example.chat"), pin);
        TestApp.popup(activity, 1, TestApp.indexOf(activity, "com.example.mail"), pin);
        // Pinned goes to the top of the pinned section, the last pinned first.
        assertEquals(-1, TestApp.indexOf(activity, "com.example.mail"));
        assertEquals(0, TestApp.pinnedIndexOf(activity, "com.example.mail"));
        assertEquals(1, TestApp.pinnedIndexOf(activity, "com.example.chat"));

        TestApp.restart();
        NLMainActivity again = TestApp.launch().get();
        // Pinned rows load after launch, so this waits for chat to appear before reading
        // positions.
        TestApp.waitFor(() -> TestApp.pinnedIndexOf(again, "com.example.chat") >= 0);
        int mail = TestApp.pinnedIndexOf(again, "com.example.mail");
        // Mail still sits above chat after the restart, so the pinned order is stored and not only
        // kept in memory.
        assertTrue(mail >= 0 && mail < TestApp.pinnedIndexOf(again, "com.example.chat"));
        assertEquals(-1, TestApp.indexOf(again, "com.example.mail"));

        // Opens the popup on mail's row in section 0, the pinned section, and picks unpin.
        TestApp.popup(again, 0, mail, again.getString(R.string.notif_view_dialog_option_unpin));
        assertEquals(-1, TestApp.pinnedIndexOf(again, "com.example.mail"));
        // An unpinned item goes to the top of the normal list.
        assertEquals(0, TestApp.indexOf(again, "com.example.mail"));

        // A third launch checks that the unpin persisted while chat stays pinned.
        TestApp.restart();
        NLMainActivity third = TestApp.launch().get();
        TestApp.waitFor(() -> TestApp.indexOf(third, "com.example.mail") >= 0);
        assertEquals(-1, TestApp.pinnedIndexOf(third, "com.example.mail"));
        assertEquals(0, TestApp.indexOf(third, "com.example.mail"));
        assertTrue(TestApp.pinnedIndexOf(third, "com.example.chat") >= 0);
    }
}
