/*
 * Tests that WhatsNewActivity shows what its intent extras give: "t" as title, "c" as content,
 * "im" as a drawable resource, "b1" and "b2" as button labels, and "b1c" as the first button's
 * tint. An image or second button that is not given is hidden with GONE, and the screen also opens
 * with no extras at all. TestApp.restart runs before every test.
 */
package org.solveto.bayes;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.solveto.notif.R;
import org.solveto.notif.ui.activities.WhatsNewActivity;
import org.solveto.notiflog.TestApp;

@RunWith(RobolectricTestRunner.class)
public class BayesWhatsNewActivityTest {

    @Before
    public void setUp() throws Exception {
        TestApp.restart();
    }

    @Test
    public void showsItsExtras() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WhatsNewActivity.class)
                .putExtra("t", "What's new")
                .putExtra("c", "Snooze any notification")
                .putExtra("im", R.drawable.ic_done_48px)
                .putExtra("b1", "Got it")
                .putExtra("b2", "Later")
                .putExtra("b1c", Color.RED);

        // setup() drives create, start and resume, so the views are filled before they are read.
        WhatsNewActivity activity = Robolectric.buildActivity(WhatsNewActivity.class, intent).setup().get();

        assertEquals("What's new", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Snooze any notification", ((TextView) activity.findViewById(R.id.content)).getText().toString());
        ImageView image = (ImageView) activity.findViewById(R.id.image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The Robolectric shadow records which resource id the drawable was created from.
        assertEquals(R.drawable.ic_done_48px, Shadows.shadowOf(image.getDrawable()).getCreatedFromResId());
        // button1 and button2 are the platform ids for the positive and negative buttons.
        Button positive = (Button) activity.findViewById(android.R.id.button1);
        Button negative = (Button) activity.findViewById(android.R.id.button2);
        assertEquals("Got it", positive.getText().toString());
        assertEquals(View.VISIBLE, positive.getVisibility());
        assertEquals("Later", negative.getText().toString());
        assertEquals(View.VISIBLE, negative.getVisibility());
        // "b1c" is applied as the positive button's background tint.
        assertEquals(Color.RED, ViewCompat.getBackgroundTintList(positive).getDefaultColor());
    }

    @Test
    public void hidesImageAndButtonsNotGiven() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WhatsNewActivity.class)
                .putExtra("t", "Title only")
                .putExtra("b1", "OK");

        WhatsNewActivity activity = Robolectric.buildActivity(WhatsNewActivity.class, intent).setup().get();

        assertEquals("Title only", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // With no "im" extra the image is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.image).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.button1).getVisibility());
        // With no "b2" extra the second button is hidden, while the given first one stays visible.
        assertEquals(View.GONE, activity.findViewById(android.R.id.button2).getVisibility());
    }

    @Test
    public void opensWithoutAnyExtras() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WhatsNewActivity.class);

        WhatsNewActivity activity = Robolectric.buildActivity(WhatsNewActivity.class, intent).setup().get();

        // Building the screen with no extras must not fail, and the image stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.image).getVisibility());
    }
}
