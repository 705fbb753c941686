/*
 * Shows a themed screen whose title, body and up to three buttons are all given by intent extras:
 * "t" and "c" for the text, "b1" to "b3" for button labels and "b1c" to "b3c" for optional button
 * tint colors. A button with an empty or missing label is hidden and gets no click listener. Shown
 * buttons route to three protected hooks that do nothing here, so subclasses define what each
 * button does. Background and text colors come from themeManager once the views are filled.
 */
package org.solveto.notif.ui.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.solveto.notif.AppResources;
import org.solveto.notif.activity.ThemedActivity;

public class ProVersionReminderActivity extends ThemedActivity implements View.OnClickListener {

    View container;
    TextView titleView, contentView;
    Button firstButton, secondButton, thirdButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing string extra comes back as null, and setText(null) then shows empty text
        // rather than failing.
        Intent intent = getIntent();
        String aTitle = intent.getStringExtra("t");
        String aContent = intent.getStringExtra("c");
        String buttonText1 = intent.getStringExtra("b1");
        String buttonText2 = intent.getStringExtra("b2");
        String buttonText3 = intent.getStringExtra("b3");

        setContentView(AppResources.LayoutRes.pro_version_reminder_activity);

        container = findViewById(AppResources.IdRes.container);

        titleView = (TextView) findViewById(AppResources.IdRes.title);
        contentView = (TextView) findViewById(AppResources.IdRes.content);

        firstButton = (Button) findViewById(android.R.id.button1);
        secondButton = (Button) findViewById(android.R.id.button2);
        thirdButton = (Button) findViewById(android.R.id.button3);

        // The tint is set only when the extra holds a nonzero int; 0, which is also what
        // getIntExtra returns when no int is found, leaves the layout's own tint unchanged.
        if (intent.hasExtra("b1c")) {
            int color = intent.getIntExtra("b1c", 0);
            if (color != 0) {
                ViewCompat.setBackgroundTintList(firstButton, ColorStateList.valueOf(color));
            }
        }

        if (intent.hasExtra("b2c")) {
            int color = intent.getIntExtra("b2c", 0);
            if (color != 0) {
                ViewCompat.setBackgroundTintList(secondButton, ColorStateList.valueOf(color));
            }
        }

        if (intent.hasExtra("b3c")) {
            int color = intent.getIntExtra("b3c", 0);
            if (color != 0) {
                ViewCompat.setBackgroundTintList(thirdButton, ColorStateList.valueOf(color));
            }
        }

        titleView.setText(aTitle);
        contentView.setText(aContent);

        // TextUtils.isEmpty covers both null and "", so either hides the button; hidden buttons
        // never get this activity as their listener, so onClick only ever sees visible ones.
        if (TextUtils.isEmpty(buttonText1)) {
            firstButton.setVisibility(View.GONE);
        } else {
            firstButton.setText(buttonText1);
            firstButton.setOnClickListener(this);
        }

        if (TextUtils.isEmpty(buttonText2)) {
            secondButton.setVisibility(View.GONE);
        } else {
            secondButton.setText(buttonText2);
            secondButton.setOnClickListener(this);
        }

        if (TextUtils.isEmpty(buttonText3)) {
            thirdButton.setVisibility(View.GONE);
        } else {
            thirdButton.setText(buttonText3);
            thirdButton.setOnClickListener(this);
        }

        applyColors();
    }

    private void applyColors() {
        // themeManager comes from ThemedActivity; the background goes on the outer container, and
        // only the title and body take the theme text color, so the buttons keep their layout
        // colors.
        int bkgColor = themeManager.getScreenBkgColor();
        container.setBackgroundColor(bkgColor);

        int textColor = themeManager.getAppTextColor();
        titleView.setTextColor(textColor);
        contentView.setTextColor(textColor);
    }

    /**
     * Buttons are matched by identity. The first button calls onFirstButtonClick(), and the other
     * two call their matching hooks.
     */
    @Override
    public void onClick(View v) {
        if (v == firstButton) {
            onFirstButtonClick();
        } else if (v == secondButton) {
            onSecondButtonClick();
        } else if (v == thirdButton) {
            onThirdButtonClick();
        }
    }

    /**
     * Empty by default; a subclass overrides it to act on the first button, and likewise the two
     * hooks below for the other buttons.
     */
    protected void onFirstButtonClick() {

    }

    protected void onSecondButtonClick() {

    }

    protected void onThirdButtonClick() {

    }
}
