/*
 * Lets the user pick a snooze time for one notification: it renders the notification's content on
 * a card above a list of snooze options, and applying an option snoozes it through SnoozeManager,
 * returns the choice to the caller and closes. The static helpers build and parse the launching
 * intent, which identifies the notification by id, package, tag and, from API 21, key, and says
 * whether this is a fresh snooze from a notification bucket or an edit of an existing snooze.
 * While started, the activity binds to a service whose intent the subclass supplies, and the bound
 * NotificationFilterService is passed to each snooze call. Subclasses also supply the access check
 * and the target package.
 */
package org.solveto.notif.ui.activities;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.util.Pair;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.List;

import org.solveto.lib.spam.listener.NotificationFilterService;
import org.solveto.lib.spam.manager.bus.EventBus;
import org.solveto.lib.spam.model.NotifModel;
import org.solveto.lib.spam.util.NotificationUtils;
import org.solveto.notif.AppResources;
import org.solveto.notif.activity.ThemedActivity;
import org.solveto.notif.util.NotifUtils;
import org.solveto.notif.manager.Callback2;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notif.manager.NotificationCache;
import org.solveto.notif.manager.Settings2;
import org.solveto.notif.manager.SnoozeManager;
import org.solveto.notif.model.SnoozeOption;
import org.solveto.notif.ui.DividerItemDecoration;
import org.solveto.notif.ui.apps.SnoozeDialogFragment;

public abstract class SnoozeAdvancedActivity extends ThemedActivity implements
        SnoozeOptionAdapter.SnoozeOptionListener, SnoozeDialogFragment.OnSnoozeChangedListener {

    FrameLayout notifContainer;
    CardView cardView;
    RecyclerView recyclerView;
    SnoozeOptionAdapter adapter;

    NotifManager notifManager;
    SnoozeManager snoozeManager;
    Settings2 preferences;

    /**
     * The notification being snoozed, resolved from the launching intent in onCreate; every
     * applied option acts on it.
     */
    private NotifModel model;

    /**
     * Non-null only between bindNotifService() and unbindNotifService(); kept so the exact same
     * connection object can be unbound.
     */
    protected NotifServiceConnection serviceConnection;
    /**
     * The long-press menu, held so onStop can dismiss it.
     */
    android.support.v7.app.AlertDialog dialog;
    /**
     * Set when the service connects and cleared on disconnect; handed to SnoozeManager whenever a
     * snooze is applied.
     */
    protected NotificationFilterService notifService;
    /**
     * The error snackbar currently shown, if any, so a new one can replace it and a passing access
     * check can hide it.
     */
    Snackbar errorSnackbar;

    /**
     * Builds an intent for a fresh snooze of a notification from the given bucket; the bucket is
     * stored by ordinal and read back by getShowType(), so the order of NotifBucket constants
     * decides what a stored ordinal means.
     */
    public static Intent createShowTypeIntent(Context packageContext,
                                              Class<? extends SnoozeAdvancedActivity> cls,
                                              NotifModel model,
                                              NotifManager.NotifBucket showType,
                                              boolean sendResultEvent) {

        Intent intent = new Intent(packageContext, cls);
        intent.putExtra("id", model.getNotificationId());
        intent.putExtra("pn", model.getPackageName());
        intent.putExtra("tag", model.getTag());
        if (Build.VERSION.SDK_INT >= 21) {
            intent.putExtra("key", model.getKey());
        }
        // The flag is written only when true, so its absence means no result event, which is how
        // hasSendResultEvent() reads it.
        if (sendResultEvent) {
            intent.putExtra("send_result_event", sendResultEvent);
        }
        intent.putExtra("show_type", showType.ordinal());

        return intent;
    }

    /**
     * Like createShowTypeIntent but marks the intent as an edit, so findModel() searches the
     * snoozed list and applySnooze() removes the old snooze first; no bucket is stored.
     */
    public static Intent createEditIntent(Context packageContext,
                                          Class<? extends SnoozeAdvancedActivity> cls,
                                          NotifModel model,
                                          boolean sendResultEvent) {

        Intent intent = new Intent(packageContext, cls);
        intent.putExtra("id", model.getNotificationId());
        intent.putExtra("pn", model.getPackageName());
        intent.putExtra("tag", model.getTag());
        if (Build.VERSION.SDK_INT >= 21) {
            intent.putExtra("key", model.getKey());
        }
        if (sendResultEvent) {
            intent.putExtra("send_result_event", sendResultEvent);
        }
        intent.putExtra("edit", true);

        return intent;
    }

    public static NotifManager.NotifBucket getShowType(Intent intent) {
        // Example: a bucket with ordinal 2 was stored as the int 2 and maps back through
        // values()[2].
        int showTypeOrdinal = intent.getExtras().getInt("show_type");
        return NotifManager.NotifBucket.values()[showTypeOrdinal];
    }

    public static boolean isEditIntent(Intent intent) {
        final Bundle extras = intent.getExtras();
        // Bundle.getBoolean already yields false for a missing key; the containsKey test makes
        // that absent case explicit.
        return extras.containsKey("edit") && extras.getBoolean("edit");
    }

    public static boolean hasSendResultEvent(Intent intent) {
        final Bundle extras = intent.getExtras();
        return extras.containsKey("send_result_event") && extras.getBoolean("send_result_event");
    }

    /**
     * Resolves the intent back to a live model: edit intents search the pairs from
     * SnoozeManager.getSnoozed(), others search the notifications in the intent's bucket, and the
     * first model whose matches() accepts the id, package, tag and key is returned. Null means no
     * match, which onCreate reports with a toast.
     */
    public static NotifModel findModel(Context context, Intent intent) {
        // -1 is the fallback id when the extra is absent; the key stays null below API 21,
        // matching the builders, which only write it from 21 on.
        int id = intent.getIntExtra("id", -1);
        String pn = intent.getStringExtra("pn");
        String tag = intent.getStringExtra("tag");
        String key = null;
        if (Build.VERSION.SDK_INT >= 21) {
            key = intent.getStringExtra("key");
        }

        if (isEditIntent(intent)) {
            List<Pair<Long, NotifModel>> snoozed = SnoozeManager.getInstance(context).getSnoozed();
            for (Pair<Long, NotifModel> pair : snoozed) {
                NotifModel snoozedModel = pair.second;
                if (snoozedModel.matches(id, pn, tag, key)) {
                    return snoozedModel;
                }
            }

            return null;
        } else {
            List<NotifModel> notifs = NotifManager.getInstance(context).getNotifs(getShowType(intent));

            for (NotifModel notifModel : notifs) {
                if (notifModel.matches(id, pn, tag, key)) {
                    return notifModel;
                }
            }

            return null;
        }
    }

    public static SnoozeOption getSnoozeOption(Intent intent) {
        // These two read the extras that applySnooze() adds to the result intent; the time falls
        // back to 0 when absent.
        return intent.getParcelableExtra("snooze_opt");
    }

    public static long getSnoozeTimeMilli(Intent intent) {
        return intent.getLongExtra("snooze_time_milli", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getBaseContext();

        notifManager = NotifManager.getInstance(context);
        snoozeManager = SnoozeManager.getInstance(context);
        preferences = Settings2.getInstance(context);

        // The lookup runs before setContentView so that a missing notification closes the activity
        // without building any views.
        model = findModel(this, getIntent());

        // When nothing matches, the toast explains why and finish() closes the screen; none of the
        // layout or adapter setup below runs.
        if (model == null) {
            Toast.makeText(this, AppResources.StringRes.activity_snooze_adv_notif_not_found,
                    Toast.LENGTH_SHORT).show();
            finish();
        } else {

            android.support.v7.app.ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(AppResources.DrawableRes.ic_clear_24px);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            setContentView(AppResources.LayoutRes.snooze_advanced_activity);

            cardView = (CardView) findViewById(AppResources.IdRes.card_view);

            recyclerView = (RecyclerView) findViewById(AppResources.IdRes.recyclerview);
            notifContainer = (FrameLayout) findViewById(AppResources.IdRes.notif_container);

            // showNotif needs cardView and notifContainer, so it must come after their
            // findViewById calls.
            showNotif(model);

            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);

            int dividerColor = getResources().getColor(AppResources.ColorRes.grey_300);
            ColorDrawable drawable = new ColorDrawable(dividerColor);
            // Rows of the vertical list are separated by a divider drawn with a plain grey
            // ColorDrawable.
            DividerItemDecoration decor = new DividerItemDecoration(context, LinearLayoutManager.VERTICAL, drawable);
            recyclerView.addItemDecoration(decor);

            // The adapter reports clicks, quick-select toggles and long presses back to this
            // activity through SnoozeOptionListener.
            adapter = new SnoozeOptionAdapter(context, this);
            recyclerView.setAdapter(adapter);

            applyBackground();

            showFirstTimeSnackbar();
        }
    }

    private void applyBackground() {
        int screenBkgColor = preferences.getScreenBkgColor();
        recyclerView.setBackgroundColor(screenBkgColor);
    }

    private void showFirstTimeSnackbar() {

        // The tip reappears on every open until the user taps its action, which records that it
        // has been seen.
        if (preferences.isSnoozeAdvTutShown()) return;

        View contentView = findViewById(android.R.id.content);
        final Snackbar snackbar = Snackbar.make(contentView,
                AppResources.StringRes.activity_snooze_adv_first_time_snackbar_label,
                Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction(AppResources.StringRes.activity_snooze_adv_first_time_snackbar_action,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        preferences.setSnoozeAdvTutShown(true);
                        snackbar.dismiss();
                    }
                });

        snackbar.show();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binding is attempted only when notification access is on; otherwise checkNotifAccess()
        // schedules a snackbar pointing to the settings.
        if (checkNotifAccess()) {
            bindNotifService();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbinding here pairs with binding in onStart, so each start binds once and each stop
        // releases that binding.
        unbindNotifService();

        // The long-press menu is closed so it does not outlive the visible activity, and the field
        // is cleared so the next long press builds a new one.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showNotif(NotifModel notifModel) {

        // Clears any earlier rendering so repeated calls leave only one notification view in the
        // container.
        if (notifContainer.getChildCount() > 0) {
            notifContainer.removeAllViews();
        }

        final SnoozeAdvancedActivity activity = this;

        // The Notification is fetched asynchronously and its view is added in the callback, so the
        // card stays empty until it arrives, while the card color below is set at once.
        NotificationCache.getInstance(this).getNotificationAsync(
                this,
                notifModel,
                new Callback2<Notification>() {
                    @Override
                    public void accept(Notification notification) {
                        RemoteViews notifContentView = notification.contentView;
                        // The expanded layout is preferred when present; otherwise the collapsed
                        // contentView is used, and when both are null nothing is added.
                        if (notification.bigContentView != null) {
                            notifContentView = notification.bigContentView;
                        }

                        if (notifContentView != null) {
                            try {
                                // RemoteViews.apply inflates the notification's layout inside this
                                // activity; any exception is logged and leaves the container empty
                                // instead of crashing the screen.
                                View notifView = notifContentView.apply(activity, notifContainer);
                                notifContainer.addView(notifView);
                            } catch (Exception e) {
                                Log.d("SnoozeAdvancedActivity", "notifContentView apply failed", e);
                            }
                        }
                    }
                });

        int notifCardBackgroundColor;
        // A card color chosen in settings overrides the color NotifUtils derives from the
        // notification itself.
        if (preferences.hasNotifCardBkgColor()) {
            notifCardBackgroundColor = preferences.getNotifCardBkgColor();
        } else {
            notifCardBackgroundColor = NotifUtils.getBackgroundColor(this, notifModel);
        }
        cardView.setCardBackgroundColor(notifCardBackgroundColor);
    }

    @Override
    public void onOptionClicked(SnoozeOption snoozeOption) {
        // ADD_OPTION is the adapter's entry for creating a new option: it opens the time picker,
        // while any other option is applied at once.
        if (SnoozeOptionAdapter.ADD_OPTION.equals(snoozeOption)) {
            showTimePicker(snoozeOption);
        } else {
            applySnooze(snoozeOption, model);
        }
    }

    @Override
    public void onQuickSelectToggled(SnoozeOption option) {
        showTimePicker(option);
    }

    @Override
    public void onOptionLongClicked(final SnoozeOption option) {
        // Builds a two-item menu; the item order must match the case numbers in the listener, 0
        // for quick select and 1 for delete.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        String longPressDialogQuickSelect =
                getString(AppResources.StringRes.activity_snooze_adv_long_press_dialog_quick_select);
        String longPressDialogDelete =
                getString(AppResources.StringRes.activity_snooze_adv_long_press_dialog_delete);

        String[] options = new String[]{
                longPressDialogQuickSelect,
                longPressDialogDelete
        };

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        adapter.addQuickOption(option);
                        break;

                    case 1:
                        adapter.removeOption(option);
                        break;

                    default:
                        break;
                }
            }
        };

        builder.setItems(options, listener);

        dialog = builder.create();
        dialog.show();
    }

    protected void showTimePicker(SnoozeOption option) {
        // The fragment reports the picked time through onSnoozeChanged(), along with the option it
        // was opened with as the initial option.
        SnoozeDialogFragment fragment = new SnoozeDialogFragment();
        fragment.setListener(this);
        fragment.setOption(option);
        fragment.show(getSupportFragmentManager(), "time_picker");
    }

    protected void applySnooze(SnoozeOption snoozeOption, NotifModel model) {
        // In edit mode the existing snooze entry is removed first so the new time replaces it
        // rather than adding a second entry.
        if (isEditMode()) {
            snoozeManager.removeModel(model);
        }

        Pair<Long, NotifModel> snoozeInfo = null;

        // AT_TIME snoozes until a clock time built from the option's hour and minute; FROM_NOW
        // snoozes for the option's number of minutes from now. Each returns a pair whose first
        // value becomes snooze_time_milli below.
        switch (snoozeOption.type) {
            case AT_TIME:
                final int hour = snoozeOption.getHour();
                final int minute = snoozeOption.getMinute();
                snoozeInfo = snoozeManager.snoozeAt(hour, minute, model, notifService);
                break;

            case FROM_NOW:
                final int minutes = snoozeOption.minutes;
                snoozeInfo = snoozeManager.snoozeMinutes(minutes, model, notifService);
                break;

            default:
                break;
        }

        Intent parentIntent = getIntent();
        boolean sendEvent = hasSendResultEvent(parentIntent);

        // The result copies the launching intent, so it still carries the id, package, tag, key
        // and mode extras alongside the chosen option and time.
        Intent resultIntent = new Intent(parentIntent);
        resultIntent.putExtra("snooze_opt", snoozeOption);
        resultIntent.putExtra("snooze_time_milli", snoozeInfo.first);

        // The result is set before finish() so the caller's onActivityResult receives this intent.
        setResult(9001, resultIntent);

        // With the flag set, the same intent is also posted on the EventBus for listeners that did
        // not start this activity for a result.
        if (sendEvent) {
            EventBus.getInstance().post(new SnoozeResultEvent(resultIntent));
        }

        finish();
    }

    protected boolean isEditMode() {
        return isEditIntent(getIntent());
    }

    @Override
    public void onSnoozeChanged(SnoozeDialogFragment fragment, SnoozeOption snoozeOption, SnoozeOption initialOption) {
        // The picked option takes the place of the one the picker was opened with in the adapter's
        // list.
        adapter.replaceOption(snoozeOption, initialOption);
    }

    public boolean checkNotifAccess() {

        boolean isNotifEnabled = isNotifAccessEnabled();
        Log.d("SnoozeAdvancedActivity", "check notif access enabled " + isNotifEnabled);

        // The method returns at once; when access is off, the snackbar is posted on a Handler and
        // shown 200 ms later, its action opening the notification listener settings.
        if (isNotifEnabled) {
            dismissErrorSnackbar();
        } else {

            // The label is formatted with the subclass's target package.
            final String label = getString(
                    AppResources.StringRes.enable_notification_access_snackbar_label, getTargetPackage());

            final String action =
                    getString(AppResources.StringRes.enable_notification_access_snackbar_action);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showErrorSnackbar(label, action, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openNotifAccessSettings();
                        }
                    });
                }
            }, 200);
        }

        return isNotifEnabled;
    }

    /**
     * Subclasses decide whether notification access is on, which package the access snackbar
     * names, and which intent binds the service; that service's binder must be a
     * NotificationFilterService.LocalBinder, since onServiceConnected casts it.
     */
    protected abstract boolean isNotifAccessEnabled();

    protected abstract String getTargetPackage();

    protected Snackbar showErrorSnackbar(String label, String action,
                                          View.OnClickListener onClickListener) {
        Log.d("SnoozeAdvancedActivity", "showErrorSnackbar " + label);

        // Only one error snackbar is tracked, so any previous one is dismissed before the new one
        // is stored.
        dismissErrorSnackbar();

        View view = findViewById(android.R.id.content);
        errorSnackbar = Snackbar
                .make(view, label, Snackbar.LENGTH_INDEFINITE);
        errorSnackbar.setAction(action, onClickListener);

        errorSnackbar.show();
        return errorSnackbar;
    }

    public void dismissErrorSnackbar() {
        if(errorSnackbar != null) {
            Log.d("SnoozeAdvancedActivity", "cancelErrorSnackbar");

            errorSnackbar.dismiss();
            // Clearing the field makes repeated calls do nothing.
            errorSnackbar = null;
        }
    }

    public void openNotifAccessSettings() {
        NotificationUtils.openListenerSettings(this);
    }

    void bindNotifService() {
        Log.d("SnoozeAdvancedActivity", "bindNotifService " +
                (serviceConnection == null));

        // A leftover connection is unbound first so the activity never holds two bindings at once.
        if (serviceConnection != null) {
            Log.d("SnoozeAdvancedActivity", "unbind prev service connection");
            unbindService(serviceConnection);
        }

        Intent intent = createServiceIntent();
        serviceConnection = new NotifServiceConnection();

        // BIND_AUTO_CREATE creates the service if it is not running; a false result means the bind
        // could not be made, and the user is offered the access settings instead.
        boolean result = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        Log.d("SnoozeAdvancedActivity", "bindService result " + result);

        if (!result) {
            showErrorSnackbar(
                    getString(AppResources.StringRes.
                            notification_access_error_snackbar_label),
                    getString(AppResources.StringRes.
                            notification_access_error_snackbar_action),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openNotifAccessSettings();
                        }
                    });
        } else {
            dismissErrorSnackbar();
        }
    }

    protected abstract Intent createServiceIntent();

    void unbindNotifService() {
        Log.d("SnoozeAdvancedActivity", "unbinding service connection " +
                (serviceConnection != null));

        if (serviceConnection != null) {
            // Clearing the field keeps a second call from passing the same connection to
            // unbindService again, which Android rejects for a connection that is no longer
            // registered.
            unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    /**
     * Posted on the EventBus by applySnooze(); it carries the same intent that was passed to
     * setResult.
     */
    public static class SnoozeResultEvent {
        public Intent intent;

        public SnoozeResultEvent(Intent intent) {
            this.intent = intent;
        }
    }

    class NotifServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            Log.d("SnoozeAdvancedActivity", "notif service connected");

            // Bound to the notification service: get its instance from the binder
            NotificationFilterService.LocalBinder binder =
                    (NotificationFilterService.LocalBinder) service;
            // getService() on the binder gives the service instance that is later handed to
            // SnoozeManager.
            notifService = binder.getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d("SnoozeAdvancedActivity", "notif service disconnected");
            // Android calls this when the connection is lost, not on a normal unbind; snoozes
            // applied after it receive a null service.
            notifService = null;
        }
    }
}
