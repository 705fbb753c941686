/*
 * Expanded floating panel that shows the notification history, with a toolbar menu and first-run
 * tutorials. setUpViews and setUpSliding attach the menu handler and make this panel the
 * NotifView's click interceptor. While the panel is visible, onShown and onHidden keep it
 * subscribed to the event bus. On show, it also swaps the permission tutorial for the regular
 * tutorials once listener access is granted. Tutorial state is split between static flags shared
 * by every panel in the process and per-instance fields filled by the TutorialCallback methods.
 * intercept uses that state to decide whether a row click goes ahead.
 */
package org.solveto.notiflog.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;

import com.squareup.otto.Subscribe;

import java.util.List;

import org.solveto.lib.spam.manager.bus.EventBus;
import org.solveto.lib.spam.model.NotifModel;
import org.solveto.lib.spam.util.ActivityLauncher;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notif.ui.NotifStatusBarSlider;
import org.solveto.notif.ui.StatusBarSlider;
import org.solveto.notif.ui.TopSheetBehavior;
import org.solveto.notif.ui.view.NotifView;
import org.solveto.notiflog.NLIgnoreAppActivity;
import org.solveto.notiflog.NLProVersionReminderActivity;
import org.solveto.notiflog.NLSettingsActivity;
import org.solveto.notiflog.NLSnoozedActivity;
import org.solveto.notiflog.R;
import org.solveto.notiflog.analytics.GA;
import org.solveto.notiflog.utils.NotifLogUtils;
import org.solveto.notiflog.utils.TutorialUtils;

public class NLStatusBarFull extends NotifStatusBarSlider implements NotifView.ClickInterceptor, TutorialUtils.TutorialCallback {
    public NLStatusBarFull(Context context) {
        super(context);
    }

    public NLStatusBarFull(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NLStatusBarFull(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void setUpViews() {
        super.setUpViews();

        toolbar.setTitle(R.string.activity_main);

        // Sends row clicks through intercept below.
        notifView.setDelegate(this);
    }

    NotifManager notifManager;

    @Override
    protected void setUpSliding() {
        Context context = getContext();
        // The menu handler and onShown use this field, so this method must run before them.
        notifManager = NotifManager.getInstance(context);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Context context = getContext();

                switch (item.getItemId()) {
                    // After every item except the tutorial, including unknown ids, control falls
                    // through to the collapse switch below.
                    case R.id.action_support_us: {
                        ActivityLauncher.launch(context, NLProVersionReminderActivity.createIntent(context));
                    }
                    break;
                    case R.id.action_ignore_apps: {
                        Intent intent = new Intent(context, NLIgnoreAppActivity.class);
                        ActivityLauncher.launch(context, intent);
                    }
                    break;
                    case R.id.action_show_snoozed: {
                        Intent intent = new Intent(context, NLSnoozedActivity.class);
                        ActivityLauncher.launch(context, intent);
                    }
                    break;
                    case R.id.action_show_tutorial: {
                        // Returns before the collapse step, so the panel stays open; the scroll to
                        // the top is posted 200 ms later.
                        TutorialUtils.showTutorialsForState(context, 1, NLStatusBarFull.this);
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                notifView.scrollToTop();
                            }
                        }, 200);
                        return true;
                    }
                    case R.id.action_contact_support: {
                        Uri uri = Uri.fromParts("mailto", "support@mail.example", null);
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(
                                R.string.email_support_subject, context.getString(R.string.app_name)
                        ));

                        // The body starts with blank lines, then system info: version name, API
                        // level, manufacturer and model.
                        StringBuilder info = new StringBuilder("\n\n\nSystem Info:\n");
                        try {
                            PackageManager pm = context.getPackageManager();
                            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);

                            info.append(" version name ").append(packageInfo.versionName).append("\n");
                        } catch (PackageManager.NameNotFoundException e) {}

                        info.append("API level ").append(Build.VERSION.SDK_INT).append("\n");
                        info.append("Brand ").append(Build.MANUFACTURER).append(" Model ").append(Build.MODEL).append("\n");

                        emailIntent.putExtra(Intent.EXTRA_TEXT, info.toString());
                        ActivityLauncher.launch(context, emailIntent);
                    }
                    break;
                    case R.id.action_settings: {
                        Intent intent = new Intent(context, NLSettingsActivity.class);
                        ActivityLauncher.launch(context, intent);
                    }
                    break;
                }

                // Collapses whichever sheet matches the slide direction, so the panel shrinks
                // after the action.
                switch (slideFromDirection) {
                    case TOP:
                        topBehavior.setState(TopSheetBehavior.STATE_COLLAPSED);
                        break;
                    case BOTTOM:
                        bottomBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        break;
                }
                return true;
            }
        });
        toolbar.inflateMenu(R.menu.floatie_menu);
    }

    @Override
    protected int getToolbarId() { return R.id.toolbar; }

    @Override
    protected int getNotifViewId() { return R.id.notif_view; }

    /**
     * Static, so the second tutorial is offered at most once per process across all panel
     * instances.
     */
    static boolean tutorialShown = false;
    /**
     * Static flag set when the second tutorial's items exist; cleared by a click in intercept or
     * by a TutorialCleared event.
     */
    static boolean tutorial2Ready = false;

    /**
     * Tracks event-bus registration so that repeated show or hide calls register and unregister
     * only once.
     */
    boolean listening = false;
    @Override
    protected void onShown(StatusBarSlider.ShownState lastShownState) {
        super.onShown(lastShownState);
        Log.d("NLStatusBarFull", "onMax");
        if (!listening) {
            listening = true;
            EventBus.getInstance().register(this);
        }
        if (!tutorialShown) {
            tutorialShown = true;
            // Offered only when the notification database is initialized; tutorialShown stays true
            // either way, so it is not retried on a later show.
            boolean dbInit = NotifManager.getInstance(getContext()).isInitialized();
            if (dbInit) {
                TutorialUtils.showSecondTutorial(getContext(), this);
            }
        }

        Context context = getContext();
        if (permissionTutorialNotif != null) {
            // Once access is granted, the permission tutorial and every HISTORY entry from this
            // app's own package are deleted before the normal tutorials show; while access is
            // still missing, the error snackbar is dismissed instead.
            boolean enabled = NotifLogUtils.isListenerEnabled(context);
            if (enabled) {
                notifManager.deleteNotif(permissionTutorialNotif, NotifManager.NotifBucket.HISTORY, this);
                permissionTutorialNotif = null;
                String pkg = context.getPackageName();
                List<NotifModel> notifs = notifManager.getNotifs(NotifManager.NotifBucket.HISTORY);
                if (notifs != null) {
                    for (NotifModel n : notifs) {
                        if (TextUtils.equals(pkg, n.getPackageName())) {
                            notifManager.deleteNotif(n, NotifManager.NotifBucket.HISTORY, this);
                        }
                    }
                }
                TutorialUtils.showTutorials(context, this);
            } else {
                notifView.dismissErrorSnackbar();
            }
        }

        // Each show reports the screen under this class's name.
        GA.getInstance(context).trackScreen(getClass().getName());
    }

    @Override
    protected void onHidden(StatusBarSlider.ShownState lastShownState) {
        super.onHidden(lastShownState);
        Log.d("NLStatusBarFull", "onMin");
        if (listening) {
            listening = false;
            EventBus.getInstance().unregister(this);
        }
    }

    /**
     * Set by TutorialUtils through the callback; non-null means the permission tutorial is still
     * in the history.
     */
    NotifModel permissionTutorialNotif;

    @Override
    public void onNotifPermissionTutorialCreated(NotifModel model) {
        permissionTutorialNotif = model;
    }

    @Override
    public void onTutorial2Created(List<NotifModel> notifs) {
        tutorial2Ready = true;
    }

    @Override
    public boolean intercept(boolean collapse) {
        if (collapse) return false;

        if (permissionTutorialNotif != null) {
            // handled once the window is shown again
            return true;
        } else if (tutorial2Ready) {
            tutorial2Ready = false;
            TutorialUtils.showSecondTutorial(getContext(), this);
            return false;
        }
        return false;
    }

    @Subscribe
    public void onTutorialClearedEvent(TutorialUtils.TutorialCleared event) {
        tutorial2Ready = false;
    }
}
