/*
 * Shows one app, named by the "pkg" intent extra, with its icon and label and two switches that
 * add it to or remove it from the whitelist and the ignored-app list. onCreate first loads the
 * current membership into the switches, then attaches listeners, so later user toggles write
 * straight through to the managers. Each row container forwards its clicks to its switch, so
 * tapping anywhere on a row toggles it. Either row can be hidden by a boolean extra, and both are
 * hidden when the target package is this app's own package.
 */
package org.solveto.notif.ui.activities;

import android.support.v7.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import org.solveto.lib.spam.util.PackageUtils;
import org.solveto.notif.AppResources;
import org.solveto.notif.activity.ThemedActivity;
import org.solveto.notif.manager.IgnoredAppManager;
import org.solveto.notif.manager.Settings2;
import org.solveto.notif.manager.WhitelistManager;

public class AdvSettingsActivity extends ThemedActivity {

    ViewGroup whitelistContainer;
    Switch whitelistSwitch;
    TextView whitelistLabel;
    ImageView iconView;
    TextView titleView;

    ViewGroup ignoreAppContainer;
    Switch ignoreAppSwitch;
    TextView ignoreAppLabel;

    WhitelistManager whitelistManager;
    IgnoredAppManager ignoreAppManager;
    Settings2 preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The managers are fetched before any view work because bindTargetApp() below reads the
        // current whitelist and ignore state from them.
        whitelistManager = WhitelistManager.getInstance(this);
        ignoreAppManager = IgnoredAppManager.getInstance(this);
        preferences = Settings2.getInstance(this);

        setContentView(AppResources.LayoutRes.activity_adv_settings);

        iconView = (ImageView) findViewById(AppResources.IdRes.icon);
        titleView = (TextView) findViewById(android.R.id.text1);

        whitelistContainer = (ViewGroup) findViewById(AppResources.IdRes.whitelist_switch_container);
        whitelistSwitch = (Switch) findViewById(AppResources.IdRes.whitelist_switch);

        ignoreAppContainer = (ViewGroup) findViewById(AppResources.IdRes.ignore_app_switch_container);
        ignoreAppSwitch = (Switch) findViewById(AppResources.IdRes.ignore_app_switch);

        ignoreAppLabel = (TextView) findViewById(AppResources.IdRes.ignore_app_label);
        whitelistLabel = (TextView) findViewById(AppResources.IdRes.whitelist_label);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(AppResources.StringRes.title_adv_settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // bindTargetApp() runs before the change listeners are attached, so its setChecked() calls
        // only display stored state; with the listeners attached first, simply opening the screen
        // would call add() or remove() on the managers.
        bindTargetApp();

        whitelistContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick() goes through the switch's own toggle, which fires the
                // onCheckedChanged listener below just as a direct tap on the switch would.
                whitelistSwitch.performClick();
            }
        });

        whitelistSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The package is read from the intent on each toggle rather than cached; checked
                // adds it to the whitelist and unchecked removes it.
                String targetPackage = getTargetPackage();
                if (isChecked) {
                    whitelistManager.add(targetPackage);
                } else {
                    whitelistManager.remove(targetPackage);
                }
            }
        });

        ignoreAppContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ignoreAppSwitch.performClick();
            }
        });

        ignoreAppSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String targetPackage = getTargetPackage();

                if (isChecked) {
                    ignoreAppManager.add(targetPackage);
                } else {
                    ignoreAppManager.remove(targetPackage);
                }
            }
        });

        // getPackageName() is never null, so a missing "pkg" extra compares unequal here and does
        // not by itself hide the rows.
        boolean equals = TextUtils.equals(getTargetPackage(), getPackageName());

        // Example: with "s_whitelist" absent the flag defaults to true, so the row shows unless
        // the target is this app; passing false hides it regardless of the target.
        if (!shouldShowWhitelist() || equals) {
            whitelistContainer.setVisibility(View.GONE);
        } else {
            whitelistContainer.setVisibility(View.VISIBLE);
        }

        if (!shouldShowIgnoreApp() || equals) {
            ignoreAppContainer.setVisibility(View.GONE);
        } else {
            ignoreAppContainer.setVisibility(View.VISIBLE);
        }

        applyThemeColor();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The up arrow enabled above arrives as android.R.id.home; it simply closes this screen
        // instead of navigating to a parent activity.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the header and switch states from the target package: icon and label come from
     * PackageUtils, checked states from the two managers.
     */
    protected void bindTargetApp() {

        String targetPackage = getTargetPackage();

        /**
         * Icon
         */
        Drawable iconDrawable = PackageUtils.getAppIcon(this, targetPackage);
        iconView.setImageDrawable(iconDrawable);

        /**
         * Text
         */
        CharSequence title = PackageUtils.getAppLabel(this, targetPackage);
        titleView.setText(title);

        boolean isWhitelisted = whitelistManager.isWhitelisted(targetPackage);
        whitelistSwitch.setChecked(isWhitelisted);

        boolean isIgnored = ignoreAppManager.isIgnored(targetPackage);
        ignoreAppSwitch.setChecked(isIgnored);
    }

    void applyThemeColor() {
        // One text color from settings is applied to the app title and both row labels; the icon
        // and switches keep their own styling.
        int textColor = preferences.getAppTextColor();

        titleView.setTextColor(textColor);
        whitelistLabel.setTextColor(textColor);
        ignoreAppLabel.setTextColor(textColor);
    }

    protected String getTargetPackage() {
        // Returns null when the extra is absent; every lookup and toggle on this screen uses this
        // value.
        return getIntent().getStringExtra("pkg");
    }

    protected boolean shouldShowWhitelist() {
        // Both visibility flags default to true, so callers only need to pass them to hide a row.
        return getIntent().getBooleanExtra("s_whitelist", true);
    }

    protected boolean shouldShowIgnoreApp() {
        return getIntent().getBooleanExtra("s_ignoreapp", true);
    }
}
