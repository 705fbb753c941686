/*
 * Shows the notification history in an NLNotifView and passes this screen's lifecycle on to the
 * view, calling start, onAttached, resume and resumeObserving on the way up and undoing them in
 * reverse on the way down. Launch intents carry an "action" extra that handleAction reads on a
 * fresh create and on each new intent: "settings" opens NLSettingsActivity, and "enable_floatie"
 * turns on the floating window once overlay permission is held. Each resume may show tutorials
 * through TutorialUtils, which reports back through the TutorialCallback methods. Reminders are
 * registered on each resume and unregistered on each pause.
 */
package org.solveto.notiflog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.util.List;

import org.solveto.lib.spam.model.NotifModel;
import org.solveto.lib.spam.util.ActivityLauncher;
import org.solveto.notif.activity.ThemedActivity;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notif.manager.Settings2;
import org.solveto.notiflog.analytics.GA;
import org.solveto.notiflog.service.NLStatusBarWindowService;
import org.solveto.notiflog.ui.NLNotifView;
import org.solveto.notiflog.utils.NotifLogUtils;
import org.solveto.notiflog.utils.TutorialUtils;

/**
 * Launcher: the HISTORY list in an NLNotifView, driven like the full floating window, plus the
 * tutorials. "settings" and "enable_floatie" arrive as an extra, because the overlay service's
 * notification overwrites the intent's action.
 */
public class NLMainActivity extends ThemedActivity implements TutorialUtils.TutorialCallback {

    /**
     * Key of the string extra that handleAction dispatches on; a missing or unknown value does
     * nothing.
     */
    static final String EXTRA_ACTION = "action";
    /**
     * onActivityResult uses this code to tell the overlay permission screen's result apart from
     * results that belong to the view.
     */
    static final int REQUEST_OVERLAY = 9100;

    public static Intent createIntent(Context context, String action) {
        Intent intent = new Intent(context, NLMainActivity.class);
        intent.putExtra(EXTRA_ACTION, action);
        return intent;
    }

    NLNotifView notifView;
    /**
     * Set by the tutorial callback and cleared whenever the tutorials are shown again; while it is
     * set, a resume with notification access granted shows the tutorials again.
     */
    NotifModel permissionTutorialNotif;
    /**
     * Not saved across recreation, so a recreated screen shows the tutorials again on its first
     * resume.
     */
    boolean tutorialShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        notifView = (NLNotifView) findViewById(R.id.notif_view);
        notifView.setShowType(NotifManager.NotifBucket.HISTORY);
        GA.getInstance(this).trackActivity(this);
        // Only on a fresh create, so a recreated screen does not repeat an action such as opening
        // settings.
        if (savedInstanceState == null) {
            handleAction(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the latest launch intent rather than the one the screen was first
        // created with.
        setIntent(intent);
        handleAction(intent);
    }

    void handleAction(Intent intent) {
        String action = intent.getStringExtra(EXTRA_ACTION);
        if ("settings".equals(action)) {
            ActivityLauncher.launch(this, new Intent(this, NLSettingsActivity.class));
        } else if ("enable_floatie".equals(action)) {
            enableFloatie();
        }
    }

    void enableFloatie() {
        // On Android M and later, without the permission the user is sent to the system screen and
        // nothing else happens; onActivityResult calls this method again if the permission was
        // granted there. Before M no check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_OVERLAY);
            return;
        }
        Settings2.getInstance(this).setShowFloatie(true);
        NLStatusBarWindowService.startWindow(this);
        TutorialUtils.setFloatieTutorialDone(this, this);
        TutorialUtils.showFloatieTutorials(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop undoes these two calls in the reverse order: onDetached, then stop.
        notifView.start();
        notifView.onAttached();
    }

    @Override
    protected void onResume() {
        super.onResume();
        notifView.resume();
        notifView.resumeObserving();
        // First resume shows the tutorials for the stored state; once access is granted the
        // welcome items give way to the second set, also when access was granted before this start.
        boolean listenerEnabled = NotifLogUtils.isListenerEnabled(this);
        if (!tutorialShown || (permissionTutorialNotif != null && listenerEnabled)) {
            tutorialShown = true;
            // Cleared before showing, so a further refresh is armed only if showTutorials reports
            // a new permission tutorial through the callback.
            permissionTutorialNotif = null;
            if (listenerEnabled) {
                TutorialUtils.setWelcomeTutorialDone(this, this);
            }
            TutorialUtils.showTutorials(this, this);
        }
        NotifLogReminders reminders = NotifLogReminders.getInstance(this);
        // Paired with the unregister in onPause, so reminders are registered only while the screen
        // is resumed.
        reminders.register(this);
        reminders.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        NotifLogReminders.getInstance(this).unregister(this);
        notifView.pause();
        notifView.pauseObserving();
    }

    @Override
    protected void onStop() {
        super.onStop();
        notifView.onDetached();
        notifView.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OVERLAY) {
            // The result code is ignored and the permission is read again; if it is still denied,
            // nothing happens.
            if (Settings.canDrawOverlays(this)) {
                enableFloatie();
            }
        } else {
            // Every other request code belongs to the view.
            notifView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onNotifPermissionTutorialCreated(NotifModel model) {
        permissionTutorialNotif = model;
    }

    @Override
    public void onTutorial2Created(List<NotifModel> notifs) {
    }
}
