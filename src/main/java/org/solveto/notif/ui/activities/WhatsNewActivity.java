/*
 * Shows a one-screen "what's new" message whose title, text, optional image and up to two buttons
 * all come from the launching Intent's extras. onCreate reads the extras, inflates the layout,
 * finds the views, applies optional button tints and hides any part whose extra is missing. Theme
 * colours are applied last. Button clicks go through onClick to two empty hooks that subclasses
 * override.
 */
package org.solveto.notif.ui.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.solveto.notif.R;
import org.solveto.notif.activity.ThemedActivity;

/**
 * Simple 'whats new' activity, displaying a title, content, image and a negative and positive button
 */
public class WhatsNewActivity extends ThemedActivity implements View.OnClickListener {

    View container;
    TextView titleView;
    TextView contentView;
    ImageView imageView;
    Button positiveButton;
    Button negativeButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();


        // getStringExtra returns null for a missing key, which leaves the text empty or hides the
        // matching button below.
        String title = i.getStringExtra("t");
        String content = i.getStringExtra("c");
        int image = i.getIntExtra("im", -1);
        String positiveButtonText = i.getStringExtra("b1");
        String negativeButtonText = i.getStringExtra("b2");

        setContentView(R.layout.whats_new_activity);


        container = findViewById(R.id.container);
        titleView = (TextView) findViewById(R.id.title);
        contentView = (TextView) findViewById(R.id.content);
        imageView = (ImageView) findViewById(R.id.image);
        positiveButton = (Button) findViewById(android.R.id.button1);
        negativeButton = (Button) findViewById(android.R.id.button2);


        // A colour of 0 counts as no colour, so the button keeps its layout tint; any other int
        // becomes a tint list with that one colour.
        if (i.hasExtra("b1c")) {
            int colour = i.getIntExtra("b1c", 0);
            if (colour != 0) {
                ViewCompat.setBackgroundTintList(positiveButton, ColorStateList.valueOf(colour));
            }
        }
        if (i.hasExtra("b2c")) {
            int colour = i.getIntExtra("b2c", 0);
            if (colour != 0) {
                ViewCompat.setBackgroundTintList(negativeButton, ColorStateList.valueOf(colour));
            }
        }

        titleView.setText(title);
        contentView.setText(content);
        // Visibility depends on whether im is present, not on the -1 default read above.
        if (i.hasExtra("im")) {
            imageView.setImageResource(image);
        } else {
            imageView.setVisibility(View.GONE);
        }

        // A null or empty label hides the button and never attaches the listener, so onClick only
        // ever sees buttons that are shown.
        if (TextUtils.isEmpty(positiveButtonText)) {
            positiveButton.setVisibility(View.GONE);
        } else {
            positiveButton.setText(positiveButtonText);
            positiveButton.setOnClickListener(this);
        }

        if (TextUtils.isEmpty(negativeButtonText)) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setText(negativeButtonText);
            negativeButton.setOnClickListener(this);
        }

        //Apply the current colours
        applyColors();
    }

    /**
     * Uses the inherited themeManager to colour the background, title and content; button tints
     * set above are left alone.
     */
    private void applyColors() {
        int bkg = themeManager.getScreenBkgColor();
        container.setBackgroundColor(bkg);

        int text = themeManager.getAppTextColor();
        titleView.setTextColor(text);
        contentView.setTextColor(text);

    }


    @Override
    public void onClick(View view) {
        // Views are compared by identity, and any view other than the two buttons is ignored.
        if (view == positiveButton) {
            onPositiveClick();
        } else if (view == negativeButton) {
            onNegativeClick();
        }
    }

    //Override in subclasses
    protected void onPositiveClick() {

    }
    /**
     * Both hooks do nothing here, so a click has no effect unless a subclass overrides them.
     */
    protected void onNegativeClick() {

    }
}
