/*
 * Displays the snoozed notifications kept by SnoozeManager as a vertical list and keeps it in step
 * with snooze changes. onFinishInflate builds the RecyclerView, adapter, swipe helper and a
 * clear-all button, so it must run before any other method here. startListening binds the
 * notification service when the subclass reports access as enabled, and subscribes to the event
 * bus. When the service connects, the full list is loaded once; bus events then patch the adapter
 * one item at a time. stopListening undoes the subscription and the binding and hides both
 * snackbars, and subclasses supply the snooze intent, the access check and the bind intent.
 */
package org.solveto.notif.ui.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.util.Pair;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.squareup.otto.Subscribe;

import java.util.List;

import org.solveto.lib.spam.listener.NotificationFilterService;
import org.solveto.lib.spam.manager.bus.EventBus;
import org.solveto.lib.spam.model.NotifModel;
import org.solveto.lib.spam.util.NotificationUtils;
import org.solveto.notif.AppResources;
import org.solveto.notif.util.SnoozeLabels;
import org.solveto.notif.manager.SnoozeManager;
import org.solveto.notif.model.SnoozeOption;
import org.solveto.notif.ui.DividerItemDecoration;
import org.solveto.notif.ui.SwipeDeleteCallback;
import org.solveto.notif.ui.activities.SnoozeAdvancedActivity;
import org.solveto.notif.ui.adapter.SnoozedNotifAdapter;

public abstract class NotifListView extends LinearLayout implements SnoozedNotifAdapter.ItemListener {
    protected Context context;
    /**
     * These view fields stay null until onFinishInflate runs.
     */
    SnoozeManager snoozeManager;
    RecyclerView recyclerView;
    FloatingActionButton floatingActionButton;
    SnoozedNotifAdapter adapter;
    ItemTouchHelper itemTouchHelper;

    Dialog firstDialog;
    Dialog secondDialog;

    /**
     * Each snackbar is kept so that showing a new one at the same edge first dismisses the old
     * one, and so stopListening can close both.
     */
    private Snackbar topSnackbar;
    private Snackbar bottomSnackbar;
    /**
     * Non-null from a bindService attempt until unbindNotifService, which uses it to decide
     * whether there is anything to unbind.
     */
    private NotifServiceConnection serviceConnection;
    /**
     * Assigned when the service connects and cleared when it disconnects.
     */
    private NotificationFilterService boundService;
    /**
     * One handler instance is kept so that the object unregistered in stopListening is the same
     * one registered in startListening.
     */
    private SnoozeEventHandler snoozeEventHandler = new SnoozeEventHandler();

    boolean listening = false;

    public NotifListView(Context context) {
        this(context, null);
    }

    public NotifListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The one- and two-argument constructors both end here, so they also get vertical orientation;
     * the four-argument form sets it separately.
     */
    public NotifListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.VERTICAL);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NotifListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The context is read here rather than in the constructors; everything below depends on
        // it.
        context = getContext();
        snoozeManager = SnoozeManager.getInstance(context);

        // With attachToRoot set to true the inflated layout is added under this view and the call
        // returns this view, so the lookups below search the new children.
        View view = LayoutInflater.from(context).inflate(AppResources.LayoutRes.internal_notif_view, this, true);
        recyclerView = (RecyclerView) view.findViewById(AppResources.IdRes.recyclerview);
        floatingActionButton = (FloatingActionButton) view.findViewById(AppResources.IdRes.fab);

        // The list grows and shrinks as snoozes are added, edited or fired, so its size is not
        // treated as fixed.
        recyclerView.setHasFixedSize(false);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        DividerItemDecoration decoration = new DividerItemDecoration(context, LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(decoration);

        adapter = new SnoozedNotifAdapter(context);
        // The adapter reports moves, swipes and long clicks back through the ItemListener methods
        // below.
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        SwipeDeleteCallback swipeDeleteCallback = new SwipeDeleteCallback(context, adapter);
        itemTouchHelper = new ItemTouchHelper(swipeDeleteCallback);
        // A swipe handled by SwipeDeleteCallback reaches onItemSwiped below.
        itemTouchHelper.attachToRecyclerView(recyclerView);

        floatingActionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the manager is told; the rows disappear when the CLEAR event comes back
                // through SnoozeEventHandler.
                snoozeManager.clearAll();
            }
        });
    }



    public void onRefresh() {
    }

    public void startListening() {
        listening = true;
        // Without access no service is bound, so reloadItems is not called and the list is only
        // changed by later bus events; the top snackbar prompts the user instead.
        if (checkAccessEnabled()) {
            bindNotifService();
        }
        // Registration happens whether or not access is enabled.
        EventBus.getInstance().register(snoozeEventHandler);
    }

    public void stopListening() {
        listening = false;
        EventBus.getInstance().unregister(snoozeEventHandler);
        dismissTopSnackbar();
        dismissBottomSnackbar();
        unbindNotifService();
    }

    /**
     * Dismisses and nulls whichever dialogs are set, so calling it twice does nothing the second
     * time.
     */
    public void dismissDialogs() {
        if (firstDialog != null) {
            firstDialog.dismiss();
            firstDialog = null;
        }
        if (secondDialog != null) {
            secondDialog.dismiss();
            secondDialog = null;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9000: snooze edit request, 9001: snooze confirmed
        if (requestCode == 9000 && resultCode == 9001) {
            // On a confirmed snooze, a bottom snackbar shows the chosen snooze label, and its
            // action reopens the editor for the same notification model.
            final NotifModel model = SnoozeAdvancedActivity.findModel(context, data);
            SnoozeAdvancedActivity.isEditIntent(data);
            SnoozeOption snoozeOption = SnoozeAdvancedActivity.getSnoozeOption(data);
            String snoozeLabel = SnoozeLabels.getSnoozeLabel(context, snoozeOption);
            showBottomSnackbar(snoozeLabel, context.getString(AppResources.StringRes.snoozed_confirm_snackbar_action), new OnClickListener() {
                @Override
                public void onClick(View view) {
                    startSnoozeActivity(model, true);
                }
            });
        }
    }

    /**
     * Called on each service connection. A non-empty adapter has its contents replaced with the
     * manager's current list; an empty one has the list added. Both calls pass true as the second
     * argument.
     */
    protected void reloadItems() {
        List<Pair<Long,NotifModel>> items = snoozeManager.getSnoozed();

        if (adapter.getSize() > 0) {
            adapter.setItems(items, true);
        } else {
            adapter.addItems(items, true);
        }
    }


    /**
     * The top snackbar is dismissed in both branches; when access is off it is replaced by a
     * prompt whose action opens the listener settings. The boolean is returned so startListening
     * can skip binding.
     */
    private boolean checkAccessEnabled() {
        boolean enabled = isAccessEnabled();
        if (enabled) {
            dismissTopSnackbar();
        } else {
            dismissTopSnackbar();
            showTopSnackbar(context.getString(AppResources.StringRes.enable_notification_access_snackbar_label),
                    context.getString(AppResources.StringRes.enable_notification_access_snackbar_action),
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openAccessSettings();
                        }
                    });
        }
        return enabled;
    }


    /**
     * LENGTH_INDEFINITE keeps this snackbar up until it is dismissed or replaced.
     */
    protected Snackbar showTopSnackbar(String message, String messageAction, OnClickListener actionListener) {
        dismissTopSnackbar();

        topSnackbar = Snackbar.make(this, message, Snackbar.LENGTH_INDEFINITE);
        topSnackbar.setAction(messageAction, actionListener);
        View snackView = topSnackbar.getView();
        ViewGroup.LayoutParams params = snackView.getLayoutParams();
        // Top gravity is applied only when the snackbar's container gives it LinearLayout params;
        // otherwise its default placement is kept.
        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) params;
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            snackView.setLayoutParams(lp);
        }

        topSnackbar.show();
        return topSnackbar;
    }

    protected void dismissTopSnackbar() {
        if (topSnackbar != null) {
            topSnackbar.dismiss();
            topSnackbar = null;
        }
    }

    protected Snackbar showBottomSnackbar(String message, String messageAction, OnClickListener actionListener) {
        dismissBottomSnackbar();
        // LENGTH_LONG makes this snackbar hide by itself after a while.
        bottomSnackbar = Snackbar.make(this, message, Snackbar.LENGTH_LONG);
        bottomSnackbar.setAction(messageAction, actionListener);
        View snackView = bottomSnackbar.getView();
        ViewGroup.LayoutParams params = snackView.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) params;
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            snackView.setLayoutParams(lp);
        }
        bottomSnackbar.show();
        return bottomSnackbar;
    }

    protected void dismissBottomSnackbar() {
        if (bottomSnackbar != null) {
            bottomSnackbar.dismiss();
            bottomSnackbar = null;
        }
    }

    /**
     * An earlier connection is unbound first, so a second bind does not leave two connections
     * open. If bindService returns false, the top snackbar shows an access error with a shortcut
     * to the settings; on success any top snackbar is cleared.
     */
    void bindNotifService() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        Intent notifServiceIntent = getBindNotifServiceIntent();
        serviceConnection = new NotifServiceConnection();
        boolean isBound = context.bindService(notifServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!isBound) {
            dismissTopSnackbar();
            showTopSnackbar(context.getString(AppResources.StringRes.notification_access_error_snackbar_label),
                    context.getString(AppResources.StringRes.notification_access_error_snackbar_action),
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openAccessSettings();
                        }
                    });
        } else {
            dismissTopSnackbar();
        }

    }

    /**
     * Nulling the connection lets stopListening run again without a second unbind.
     */
    void unbindNotifService() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    public void openAccessSettings() {
        NotificationUtils.openListenerSettings(context);
    }

    @Override
    public boolean onItemMove(SnoozedNotifAdapter adapter, int sourcePosition, int targetPosition) {
        //can't move
        return false;
    }

    @Override
    public void onItemSwiped(SnoozedNotifAdapter adapter, int position, int direction) {
        // Only the manager is changed here; the adapter updates through the snooze events handled
        // in SnoozeEventHandler.
        Pair<Long, NotifModel> pair = adapter.getItem(position);
        snoozeManager.removePair(pair);
    }

    @Override
    public void onItemLongClicked(SnoozedNotifAdapter adapter, int position) {
        Pair<Long, NotifModel> pair = adapter.getItem(position);
        NotifModel model = pair.second;
        startSnoozeActivity(model, true);
    }

    /**
     * The result only comes back to onActivityResult when the context is an Activity; otherwise
     * the editor is started without any result and no confirmation snackbar follows.
     */
    protected void startSnoozeActivity(NotifModel m, boolean isEdit) {
        Intent intent = createSnoozeIntent(context, m);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 9000);
        } else {
            context.startActivity(intent);
        }
    }

    protected abstract Intent createSnoozeIntent(Context context, NotifModel m);

    protected abstract boolean isAccessEnabled();

    protected abstract Intent getBindNotifServiceIntent();


    /**
     * Bridges the bus to the adapter. Each snooze event type becomes adapter calls, so the list
     * changes one item at a time instead of being reloaded.
     */
    private class SnoozeEventHandler {
        @Subscribe
        public void onSnoozeChangedEvent(SnoozeManager.SnoozeEvent event) {
            Pair<Long, NotifModel> newPair = event.pair;

            switch (event.type) {
                case ADD: {
                    adapter.insertItem(newPair, true);
                    break;
                }
                case UPDATE: {
                    // The previous pair is removed with the flag false and the new pair inserted
                    // with true, so an edited entry replaces its old row instead of showing twice.
                    Pair<Long, NotifModel> oldPair = event.previous;
                    adapter.removeItem(oldPair, false);
                    adapter.insertItem(newPair, true);
                    break;
                }
                case REMOVE: {
                    adapter.removeItem(newPair, true);
                    break;
                }
                case CLEAR:
                    adapter.clearItems(true);
                    break;
                // A snooze that has fired leaves the list the same way as a removed one.
                case TRIGGERED: {
                    adapter.removeItem(newPair, true);
                    break;
                }
            }


        }

    }

    /**
     * Links the binding's lifecycle to the list: connecting loads the items and disconnecting
     * drops the service reference.
     */
    class NotifServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The cast assumes the bind intent targets NotificationFilterService in this process;
            // any other binder type would throw ClassCastException here.
            NotificationFilterService.LocalBinder localBinder = (NotificationFilterService.LocalBinder) binder;
            boundService = localBinder.getService();
            // Every reconnect reloads the full list from the manager.
            reloadItems();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            boundService = null;
        }
    }
}
