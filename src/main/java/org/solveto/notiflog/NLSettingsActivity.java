/*
 * Hosts a PreferenceFragment over the "settings" preferences file and reacts to every change in
 * that file while the fragment exists. Switching show_floatie on starts the floating window, or
 * sends the user to the system overlay permission screen when drawing over other apps is not
 * allowed; switching it off stops the window. When the user comes back to the screen, onResume
 * starts the window if the setting is on and the permission is now held. The minimum width and
 * height sliders read and write through Settings2 via MinSizeStore, and their keys are left out of
 * the events posted here.
 */
package org.solveto.notiflog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import org.solveto.lib.spam.manager.bus.EventBus;
import org.solveto.lib.spam.util.ActivityLauncher;
import org.solveto.notif.manager.Settings2;
import org.solveto.notif.ui.preference.SeekBarDialogPreference;
import org.solveto.notiflog.analytics.GA;
import org.solveto.notiflog.service.NLStatusBarWindowService;

/**
 * Edits the Settings2 keys in the "settings" preferences file. Each change is posted as a
 * Settings2.PrefChangedEvent; show_floatie also starts or stops the floating window.
 */
public class NLSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_title);
        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on a fresh create.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
        GA.getInstance(this).trackActivity(this);
        NotifLogReminders.getInstance(this).onTargetChanged(this);
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Set in onCreate before any other use; onResume and MinSizeStore both read through it.
         */
        Settings2 settings;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            settings = Settings2.getInstance(getActivity());
            // Has to be set before addPreferencesFromResource, so the preferences bind to the
            // "settings" file and not to the default preferences file.
            getPreferenceManager().setSharedPreferencesName("settings");
            addPreferencesFromResource(R.xml.preferences);
            ((SeekBarDialogPreference) findPreference("floatie_min_width")).setValueStore(new MinSizeStore(true));
            ((SeekBarDialogPreference) findPreference("floatie_min_height")).setValueStore(new MinSizeStore(false));
            // Registered here and unregistered in onDestroy, so changes are still heard while the
            // fragment is paused.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Starts the window once the overlay permission asked for below has been granted.
            if (settings.getShowFloatie() && !NLStatusBarWindowService.isRunning() && canDrawOverlays()) {
                NLStatusBarWindowService.startWindow(getActivity());
            }
        }

        @Override
        public void onDestroy() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            Context context = getActivity();
            if ("show_floatie".equals(key)) {
                // A missing key reads as false and stops the window.
                if (prefs.getBoolean(key, false)) {
                    if (canDrawOverlays()) {
                        NLStatusBarWindowService.startWindow(context);
                    } else {
                        // The window is not started on this path; onResume starts it after the
                        // user returns with the permission granted.
                        ActivityLauncher.launch(context, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + context.getPackageName())));
                    }
                } else {
                    NLStatusBarWindowService.stopWindow(context);
                }
            }
            // Settings2's size setters post their own events.
            if (!"floatie_min_width".equals(key) && !"floatie_min_height".equals(key)) {
                // getAll().get(key) gives the new boxed value, or null when the key was removed.
                EventBus.getInstance().post(new Settings2.PrefChangedEvent(key, prefs.getAll().get(key)));
            }
        }

        boolean canDrawOverlays() {
            // Before Android M the overlay permission is granted at install time, so no runtime
            // check is made.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getActivity());
        }

        /**
         * Minimized window width or height in pixels, read and written through Settings2.
         */
        class MinSizeStore implements SeekBarDialogPreference.ValueStore {
            /**
             * true selects the minimum width and false the minimum height, for every method below.
             */
            final boolean width;

            MinSizeStore(boolean width) {
                this.width = width;
            }

            @Override
            public int loadValue(String key) {
                return width ? settings.getFloatieMinWidth() : settings.getFloatieMinHeight();
            }

            @Override
            public void saveValue(int newValue, String key) {
                if (width) {
                    settings.setFloatieMinWidth(newValue);
                } else {
                    settings.setFloatieMinHeight(newValue);
                }
            }

            @Override
            public String formatValue(int value) {
                // The value is shown through the settings_px string, which takes the number as its
                // argument.
                return getString(R.string.settings_px, value);
            }

            @Override
            public int loadDefault(String key) {
                return width ? settings.getDefaultFloatieMinWidth() : settings.getDefaultFloatieMinHeight();
            }

            @Override
            public void previewValue(int newValue) {
                // A preview is written through Settings2 just like a confirmed value, so it takes
                // effect at once; the key argument is not used by saveValue.
                saveValue(newValue, null);
            }

            @Override
            public void resetValue(String key) {
                if (width) {
                    settings.initFloatieMinWidth(true);
                } else {
                    settings.initFloatieMinHeight(true);
                }
            }
        }
    }
}
