/*
 * Abstract vertical LinearLayout that lists notifications from NotifManager in a two-section
 * RecyclerView: section 0 holds queued (model, bucket) pairs and section 1 holds the models of the
 * current showType bucket. Swipes, drags, taps and long presses arrive through the
 * NotifRvAdapter.ActionListener methods, and the floating button clears the list or leaves reorder
 * mode. Removals and clear-all change the adapter lists at once but reach NotifManager only when
 * the undo snackbar is dismissed without its action. NotifObserver mirrors EventBus events from
 * the manager into the adapter lists, skipping other buckets and changes this view made itself.
 * The host calls start() and stop() around visibility, while subclasses supply the adapter,
 * intents, popups and the notification-access check.
 */
package org.solveto.notif.ui.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.solveto.notif.AppResources;
import org.solveto.notif.util.AnimationHelper;
import org.solveto.notif.util.SnackbarFactory;
import org.solveto.notif.util.SnoozeLabels;
import org.solveto.lib.spam.listener.NotificationFilterService;
import org.solveto.lib.spam.manager.bus.EventBus;
import org.solveto.lib.spam.model.NotifModel;
import org.solveto.lib.spam.util.NotificationUtils;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notif.manager.Settings2;
import org.solveto.notif.manager.SnoozeManager;
import org.solveto.notif.model.SnoozeOption;
import org.solveto.notif.ui.ObservableList;
import org.solveto.notif.ui.activities.SnoozeAdvancedActivity;
import org.solveto.notif.ui.adapter.NotifRvAdapter;

/**
 * Base view listing notifications with swipe, reorder, snooze and undo support.
 */
public abstract class NotifView extends LinearLayout implements NotifRvAdapter.ActionListener {


    /**
     * Optional host callbacks; every call site in this view checks for null before calling them.
     */
    public interface ViewCallbacks {
        /**
         * Fired from onItemClicked on any row tap, with no section or index passed on.
         */
        void onItemTapped();

        void onActivityLaunched();

        void onNotifUpdated();

        /**
         * Fired after the clear-all action on the fab, whether or not there was anything to clear.
         */
        void onDataRefreshed();

        /**
         * Fired after the system notification-listener settings screen has been opened.
         */
        void onAccessRequested();
    }

    /**
     * Gets first refusal on fab clicks; returning true consumes the click, so the default clear or
     * reorder-exit and the bounce animation are skipped.
     */
    public interface ClickInterceptor {
        boolean intercept(boolean reorderEnabled);
    }

    /**
     * Snapshot of a pending removal kept while the undo snackbar is shown, and passed as the event
     * extra when the change is committed so this view can recognise and skip its own echo.
     */
    static class UndoState {
        /**
         * Both indexes stay NO_POSITION when built with the list constructor, which the undo
         * handler uses to skip reinsertion for anything but a single removal.
         */
        int sectionIndex = RecyclerView.NO_POSITION;
        int itemIndex = RecyclerView.NO_POSITION;
        List<NotifModel> models;
        NotifManager.NotifChangeEvent.NotifChangeType type;
        /**
         * Bucket the removed item belonged to; for a swiped pair this is the pair's own bucket
         * rather than the view's showType.
         */
        NotifManager.NotifBucket showType;
        /**
         * True when the item came from section 0, so undo reinserts a pair rather than a plain
         * model.
         */
        boolean pinned;
        NotifView owner;


        /**
         * Single-item form used for a swipe removal; the model is wrapped in a fresh one-element
         * list so the commit and undo code can always read models.get(0).
         */
        public UndoState(NotifManager.NotifChangeEvent.NotifChangeType type, int sectionIndex, int itemIndex, NotifModel model, NotifManager.NotifBucket showType, boolean pinned, NotifView owner) {
            this.type = type;
            this.sectionIndex = sectionIndex;
            this.itemIndex = itemIndex;
            this.models = new ArrayList<>();
            this.models.add(model);
            this.showType = showType;
            this.pinned = pinned;
            this.owner = owner;
        }

        /**
         * Multi-item form used by clear-all; the list is stored as given and positions are left
         * unset.
         */
        public UndoState(NotifManager.NotifChangeEvent.NotifChangeType type, List<NotifModel> models, NotifManager.NotifBucket showType, boolean pinned, NotifView owner) {
            this.type = type;
            this.models = models;
            this.showType = showType;
            this.pinned = pinned;
            this.owner = owner;
        }
    }


    protected Context context;
    protected NotifManager notifManager;
    protected SnoozeManager snoozeManager;
    public Settings2 settings;
    /**
     * Applied to the RecyclerView during inflation and restored after the checked-state toggles in
     * onItemSwiped, which switch animation off temporarily.
     */
    protected RecyclerView.ItemAnimator itemAnimator = null;
    /**
     * Bucket whose notifications are shown; every bus handler ignores events for any other bucket.
     */
    protected NotifManager.NotifBucket showType = null;
    protected boolean reorderEnabled = false;
    protected ViewCallbacks observer;
    protected NotifObserver notifObserver = null;


    protected NotifRvAdapter adapter;
    protected Drawable clearIcon;
    protected Drawable doneIcon;
    /**
     * Set by start() and cleared by stop(); setShowType only reloads data while this is true.
     */
    protected boolean resumed = false;
    /**
     * When true, opened activities get the status-bar variant of their intent and snooze results
     * are taken from the event bus instead of onActivityResult.
     */
    protected boolean shownInStatusBar = false;


    protected CoordinatorLayout coordinator;
    protected View behaviorPlaceholder;
    protected RecyclerView recyclerView;
    protected FloatingActionButton fab;
    protected View emptyView;


    /**
     * Pending undoable change; cleared when undo runs, when dismissUndo is called, or when any
     * foreign data event arrives.
     */
    protected UndoState undoState;
    protected Snackbar undoSnackbar;
    protected Snackbar errorSnackbar;
    protected Snackbar infoSnackbar;
    protected Snackbar messageSnackbar;

    protected Dialog dialog;
    protected ClickInterceptor delegate;

    /**
     * Non-null exactly while a bind request is outstanding; resume() uses it to avoid binding
     * twice.
     */
    protected NotifServiceConnection serviceConnection;
    /**
     * Set when the service connects and cleared on disconnect; handed to NotificationUtils and
     * SnoozeManager to cancel or snooze system notifications.
     */
    protected NotificationFilterService notifService;

    /**
     * Horizontal distance the fab slides left in reorder mode, filled in during inflation from 72
     * dp.
     */
    protected float fabOffset;
    protected RVDragBehavior.DragListener rvBottomDragListener;

    public NotifView(Context context) {
        this(context, null);
    }

    public NotifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors fix vertical orientation; the real setup waits for onFinishInflate, when
     * the child layout is inflated.
     */
    public NotifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setOrientation(LinearLayout.VERTICAL);
    }

    @TargetApi(21)
    public NotifView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        this.setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        context = getContext();
        notifManager = NotifManager.getInstance(context);
        snoozeManager = SnoozeManager.getInstance(context);
        settings = Settings2.getInstance(context);

        initViews();

        View v = LayoutInflater.from(context).inflate(AppResources.LayoutRes.internal_notif_view, this, true);
        coordinator = (CoordinatorLayout) v.findViewById(AppResources.IdRes.col_container);
        behaviorPlaceholder = v.findViewById(AppResources.IdRes.behavior_placeholder);
        recyclerView = (RecyclerView) v.findViewById(AppResources.IdRes.recyclerview);
        fab = (FloatingActionButton) v.findViewById(AppResources.IdRes.fab);
        emptyView = v.findViewById(AppResources.IdRes.empty_view);

        // Converts 72 dp to pixels for the current screen density; at density 2.0 this gives 144
        // px.
        fabOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources().getDisplayMetrics());

        // Icon pair swapped by updateFabIcon: the clear icon in normal mode, the done icon while
        // reordering.
        clearIcon = getResources().getDrawable(AppResources.DrawableRes.ic_clear_all_48px);
        doneIcon = getResources().getDrawable(AppResources.DrawableRes.ic_done_48px);

        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // Takes whatever itemAnimator holds now, which stays null unless set before this point.
        recyclerView.setItemAnimator(itemAnimator);
        // The adapter is created only after the RecyclerView and layout manager exist, and this
        // view becomes its action listener so swipes and drags come back here.
        adapter = createAdapter();
        adapter.attachTouchHelper(recyclerView);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        // Any structural or content change in the adapter re-evaluates the empty placeholder, so
        // inserts, removals, moves and clears from every code path keep it in sync.
        final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {
                updateEmptyView();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                updateEmptyView();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                updateEmptyView();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyView();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                updateEmptyView();
            }
        };
        adapter.registerAdapterDataObserver(observer);

        updateFabIcon();
        fab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The interceptor is asked first; only when it is absent or returns false does the
                // fab run its own behaviour.
                if (delegate == null || !delegate.intercept(reorderEnabled)) {
                    // In reorder mode the fab acts as the done button and just leaves reorder
                    // mode.
                    if (reorderEnabled) {
                        setReorderNotifEnabled(false);
                    } else {
                        final ObservableList<NotifModel> list = adapter.getModelSection();
                        final List<NotifModel> copy = list.getItems();
                        // With items present, the current items are stored in an undo state before
                        // the section is cleared, so undo can add them back and the snackbar
                        // dismissal commits the clear to NotifManager.
                        if (copy.size() > 0) {
                            setUndo(new UndoState(NotifManager.NotifChangeEvent.NotifChangeType.CLEAR, copy, showType, false, NotifView.this));
                            list.clear(true);
                        } else {
                            // An empty list produces a short message instead of a no-op undo
                            // snackbar.
                            showMessageSnackbar(context.getString(AppResources.StringRes.clear_all_snackbar_nothing_to_dismiss));
                        }

                        if (NotifView.this.observer != null) {
                            NotifView.this.observer.onDataRefreshed();
                        }
                    }
                    AnimationHelper.bounce(fab);
                }
            }
        });
        // A long press always switches to reorder mode; if it is already on,
        // setReorderNotifEnabled only replays the fab animation.
        fab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setReorderNotifEnabled(true);
                return true;
            }
        });

        // Lets an externally set lifecycle listener react once the child views exist.
        if (lifecycleListener != null) {
            lifecycleListener.onInflated(context, this);
        }
    }


    protected abstract void initViews();

    protected abstract Intent buildOpenIntent(Context context, NotifModel model, boolean inStatusbar);

    protected abstract Intent buildShowTypeIntent(Context context, NotifModel model, NotifManager.NotifBucket showType, boolean inStatusbar);

    protected abstract NotifRvAdapter createAdapter();

    protected abstract Intent createAppSettingsIntent(String action);

    protected abstract Intent getBindNotifServiceIntent();

    protected abstract boolean isNotifAccessEnabled();

    protected abstract String getAppName();

    protected abstract ListPopupWindow createPopup(NotifRvAdapter adapter, final int sectionIndex, final int itemIndex, NotifRvAdapter.NotifViewHolder holder, final NotifModel model);

    protected abstract Dialog createDialog(NotifRvAdapter adapter, final int sectionIndex, final int itemIndex, NotifRvAdapter.NotifViewHolder holder, final NotifModel model);

    /**
     * Rebinds the listener service only when access is granted and no connection is already
     * outstanding; the access check also shows or hides the access error snackbar.
     */
    public void resume() {
        if (checkNotifAccess()) {
            if (serviceConnection == null) {
                bindNotifService();
            }
        }
    }

    /**
     * Drops the service binding but leaves the bus observer registered, unlike stop().
     */
    public void pause() {
        if (serviceConnection != null) {
            unbindNotifService();
        }
    }

    public void onAttached() {
    }

    /**
     * Marks the view active, binds the listener service when access is granted and subscribes to
     * bus events; binding completes asynchronously and its connection callback loads the data.
     */
    public void start() {
        resumed = true;
        if (checkNotifAccess()) {
            bindNotifService();
        }
        registerObserver();

        if (lifecycleListener != null) {
            lifecycleListener.onAttached(context, this);
        }
    }


    public void onDetached() {

    }

    /**
     * Unsubscribes before dismissing the undo snackbar, whose dismissal commits any pending
     * removal to NotifManager instead of dropping it, then releases the service and any open item
     * dialog.
     */
    public void stop() {
        resumed = false;
        unregisterObserver();
        dismissUndo();
        unbindNotifService();

        if (lifecycleListener != null) {
            lifecycleListener.onDetached(context, this);
        }

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }


    public void clearSnackbars() {
        dismissMessageSnackbar();
        dismissInfoSnackbar();
        dismissErrorSnackbar();
        if (lifecycleListener != null) {
            lifecycleListener.onStarted(context, this);
        }
    }

    /**
     * Stops bus updates without unbinding; a pending undo is dismissed and so committed.
     */
    public void pauseObserving() {
        unregisterObserver();
        dismissUndo();
        if (lifecycleListener != null) {
            lifecycleListener.onStopped(context, this);
        }
    }

    public void resumeObserving() {
        registerObserver();
        if (lifecycleListener != null) {
            lifecycleListener.onDestroyed(context, this);
        }
    }

    /**
     * Idempotent: a second call while registered does nothing, so the observer is never subscribed
     * twice.
     */
    protected void registerObserver() {
        if (notifObserver == null) {
            notifObserver = new NotifObserver();
            EventBus.getInstance().register(notifObserver);
        }
    }

    /**
     * Clearing the field after unregistering lets a later registerObserver create and subscribe a
     * fresh observer.
     */
    protected void unregisterObserver() {
        if (notifObserver != null) {
            EventBus.getInstance().unregister(notifObserver);
            notifObserver = null;
        }
    }


    /**
     * Handles the result of the advanced snooze screen, which openNotif starts with request code
     * 9000; only result code 9001 with a resolvable model removes it from the shown bucket until
     * the returned wakeup time.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9000 && resultCode == 9001) {
            final NotifModel model = SnoozeAdvancedActivity.findModel(context, data);
            if (model != null) {
                final SnoozeOption snoozeOption = SnoozeAdvancedActivity.getSnoozeOption(data);
                final long wakeupTime = SnoozeAdvancedActivity.getSnoozeTimeMilli(data);
                NotifManager.NotifBucket showType = getShowType();
                // Only the RECENT and HISTORY buckets remove the model; any other bucket just
                // shows the confirmation.
                switch (showType) {
                    case RECENT:
                        notifManager.removeNotifAt(model, NotifManager.NotifBucket.RECENT, wakeupTime, this);
                        break;
                    case HISTORY:
                        notifManager.removeNotifAt(model, NotifManager.NotifBucket.HISTORY, wakeupTime, this);
                        break;
                }

                // The confirmation snackbar's action reopens the same notification through the
                // plain open intent.
                showInfoSnackbar(SnoozeLabels.getSnoozeLabel(context, snoozeOption), getContext().getString(AppResources.StringRes.snoozed_confirm_snackbar_action), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openNotif(model, true);
                    }
                });
            }
        }
    }

    /**
     * Setting the same bucket again is a no-op; a real change reloads the lists only while the
     * view is started, otherwise the next service connection loads them.
     */
    public void setShowType(NotifManager.NotifBucket showType) {
        if (this.showType != showType) {
            this.showType = showType;
            if (resumed) {
                refreshData();
            }
        }
    }

    public void setShownInStatusBar(boolean shownInStatusBar) {
        this.shownInStatusBar = shownInStatusBar;
    }

    public ViewCallbacks getObserver() {
        return observer;
    }

    public void setObserver(ViewCallbacks observer) {
        this.observer = observer;
    }

    public ClickInterceptor getDelegate() {
        return delegate;
    }

    public void setDelegate(ClickInterceptor delegate) {
        this.delegate = delegate;
    }

    public NotifManager.NotifBucket getShowType() {
        return showType;
    }

    public CoordinatorLayout getCoordinatorLayout() {
        return coordinator;
    }

    public RVDragBehavior.DragListener getRvBottomDragListener() {
        return rvBottomDragListener;
    }

    /**
     * Attaches the drag listener to the placeholder's coordinator behavior, creating an
     * RVDragBehavior when none is set. If the placeholder has some other behavior, the listener is
     * only stored. Must be called after inflation, since it reads behaviorPlaceholder.
     */
    public void setRvBottomDragListener(RVDragBehavior.DragListener rvBottomDragListener) {
        this.rvBottomDragListener = rvBottomDragListener;
        ViewGroup.LayoutParams lp = behaviorPlaceholder.getLayoutParams();
        if (lp instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) lp;
            CoordinatorLayout.Behavior behavior = p.getBehavior();
            if (behavior == null) {
                behavior = new RVDragBehavior(context);
                p.setBehavior(behavior);
            }
            if (behavior instanceof RVDragBehavior) {
                ((RVDragBehavior) behavior).setDragListener(rvBottomDragListener);
            }
        }
    }

    public void scrollToTop() {
        recyclerView.smoothScrollToPosition(0);
    }


    /**
     * Reloads both sections from NotifManager for the current bucket; called when the service
     * connects, when the bucket changes while started, and on refresh events.
     */
    protected void refreshData() {
        Log.d("NotifView", "refreshing UI");
        if (showType == NotifManager.NotifBucket.RECENT) {
            // Remove old ongoing state.
            notifManager.clearOngoing(this);
        }
        List<NotifModel> models = notifManager.getNotifs(showType);
        ObservableList<NotifModel> list = adapter.getModelSection();
        // A non-empty section has its contents replaced, while an empty one is simply filled.
        if (list.size() > 0) {
            list.replaceAll(models, true);
        } else {
            list.addAll(models, true);
        }

        // The pair section is reloaded from the manager's queue regardless of the shown bucket.
        List<Pair<NotifModel, NotifManager.NotifBucket>> pairs = notifManager.getQueuedPairs();
        ObservableList<Pair<NotifModel, NotifManager.NotifBucket>> iList = adapter.getPairSection();
        if (iList.size() > 0) {
            iList.replaceAll(pairs, true);
        } else {
            iList.addAll(pairs, true);
        }

        updateEmptyView();
    }


    /**
     * Shows the placeholder only when the adapter reports zero items in total.
     */
    protected void updateEmptyView() {
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Slides the fab to match the reorder state and sets the matching icon.
     */
    protected void updateFabIcon() {
        if (reorderEnabled) {
            animateFab(true);
            fab.setImageDrawable(doneIcon);
        } else {
            animateFab(false);
            fab.setImageDrawable(clearIcon);
        }
    }


    /**
     * Asking for the current state only replays the fab animation; a real change also toggles the
     * adapter's edit mode and swaps the icon.
     */
    protected void setReorderNotifEnabled(boolean enabled) {
        if (enabled == reorderEnabled) {
            animateFab(enabled);
        } else {
            reorderEnabled = enabled;
            adapter.setEditMode(reorderEnabled);
            updateFabIcon();
        }
    }

    /**
     * Collapse moves the fab to -fabOffset, otherwise back to 0. The 450 ms overshoot slide runs
     * only when the fab is not already there, but it bounces in both cases.
     */
    private void animateFab(boolean collapse) {
        float tx = fab.getTranslationX();
        float translation = collapse ? -fabOffset : 0f;
        if (tx != translation) {
            fab.animate().setDuration(450).setInterpolator(new OvershootInterpolator()).translationX(translation);
            AnimationHelper.bounce(fab);
        } else {
            AnimationHelper.bounce(fab);
        }
    }


    /**
     * Shows the undo snackbar for a change already applied to the adapter lists. Pressing undo
     * puts the items back locally; any other dismissal commits the change to NotifManager.
     */
    private void setUndo(final UndoState state) {
        undoState = state;
        // Quantity 2 selects the plural message for clear-all and 1 the singular message for a
        // single removal.
        int num = state.type == NotifManager.NotifChangeEvent.NotifChangeType.CLEAR ? 2 : 1;
        String message = context.getResources().getQuantityString(AppResources.PluralsRes.undo_snackbar_notif_dismissed, num);
        String undo = context.getString(AppResources.StringRes.undo_snackbar_action);

        undoSnackbar = SnackbarFactory.createSnackbar(context, coordinator, message, Snackbar.LENGTH_LONG, undo, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field may already be null if a foreign bus event or dismissUndo cleared it
                // while the snackbar was still up; then nothing is reinserted.
                if (undoState == null) {
                    undoSnackbar = null;
                } else {
                    switch (undoState.type) {
                        case REMOVE:
                            // Only single removals carry a position; a pinned item goes back into
                            // the pair section, others into the model section, and the list is
                            // scrolled to the restored row.
                            if (undoState.sectionIndex != RecyclerView.NO_POSITION) {
                                NotifModel model = undoState.models.get(0);
                                if (undoState.pinned) {
                                    ObservableList<Pair<NotifModel, NotifManager.NotifBucket>> list = adapter.getPairSection();
                                    int dataPosition = list.insert(Pair.create(model, undoState.showType), undoState.itemIndex, true);
                                    // The section-local index returned by insert is converted to
                                    // the adapter's flat position before scrolling.
                                    int flatPos = adapter.getFlatPosition(undoState.sectionIndex, dataPosition);
                                    recyclerView.smoothScrollToPosition(flatPos);
                                } else {
                                    ObservableList<NotifModel> localDismissList = adapter.getModelSection();
                                    int dataPosition = localDismissList.insert(model, undoState.itemIndex, true);
                                    int flatPos = adapter.getFlatPosition(undoState.sectionIndex, dataPosition);
                                    recyclerView.smoothScrollToPosition(flatPos);
                                }
                            }
                            break;
                        case CLEAR:
                            // Clear-all is undone by adding every saved model back to the model
                            // section.
                            adapter.getModelSection().addAll(undoState.models, true);
                            break;
                    }
                    undoState = null;
                    undoSnackbar = null;
                }
            }
        }, 10);
        // The callback works on the captured state, not the undoState field, so an older snackbar
        // that is replaced or dismissed still commits its own change.
        undoSnackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                // Commit the pending removal unless the undo action was pressed.
                if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {

                    Log.d("NotifView", "mUndoSnackbar onDismissed " + state.type);

                    switch (state.type) {
                        case REMOVE:
                            final NotifModel model = state.models.get(0);
                            // A model already marked dismissed is restored rather than deleted;
                            // the state is passed as the event extra so this view's observer skips
                            // the echoed event.
                            if (model.isDismissed()) {
                                notifManager.restoreNotif(model, state.showType, state);
                            } else {
                                notifManager.deleteNotif(model, state.showType, state);
                                // Only the RECENT bucket also cancels the matching system
                                // notifications through the listener service.
                                if (state.showType == NotifManager.NotifBucket.RECENT) {
                                    NotificationUtils.cancelModel(model, notifService);
                                }
                            }
                            break;
                        case CLEAR:
                            notifManager.clearNotifs(state.showType, state);
                            if (state.showType == NotifManager.NotifBucket.RECENT) {
                                NotificationUtils.cancelAll(notifService);
                            }
                            break;
                    }
                }
            }
        });
        undoSnackbar.show();
    }

    /**
     * Dismissing the snackbar fires its callback with a non-action event, which commits the
     * pending change; the state is then dropped so a later undo tap cannot reinsert anything.
     */
    private void dismissUndo() {
        Log.d("NotifView", "dismissUndo: data " + (undoState != null) + " snackbar " + (undoSnackbar != null));
        if (undoSnackbar != null) {
            undoSnackbar.dismiss();
            undoSnackbar = null;
        }
        if (undoState != null) {
            undoState = null;
        }
    }


    /**
     * Returns the subclass's access check; when access is missing, the error snackbar is shown 200
     * ms later on a handler tied to the calling thread's looper.
     */
    public boolean checkNotifAccess() {
        boolean enabled = isNotifAccessEnabled();

        Log.d("NotifView", "check notif access enabled " + enabled);

        if (enabled) {
            dismissErrorSnackbar();
        } else {
            final String label = context.getString(AppResources.StringRes.enable_notification_access_snackbar_label, getAppName());
            final String action = context.getString(AppResources.StringRes.enable_notification_access_snackbar_action);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showErrorSnackbar(label, action, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openNotifAccessSettings();
                        }
                    });
                }
            }, 200L);

        }
        return enabled;
    }

    /**
     * Indefinite length keeps the error visible until dismissErrorSnackbar runs, for example once
     * access is granted or a bind succeeds. Any earlier error snackbar is dismissed first.
     */
    protected Snackbar showErrorSnackbar(final String message, String action, OnClickListener listener) {
        Log.d("NotifView", "showErrorSnackbar " + message);
        dismissErrorSnackbar();
        this.errorSnackbar = SnackbarFactory.createSnackbar(context, coordinator, message, Snackbar.LENGTH_INDEFINITE, action, listener, 10);
        this.errorSnackbar.getView();
        this.errorSnackbar.show();
        return this.errorSnackbar;
    }

    public void dismissErrorSnackbar() {
        if (this.errorSnackbar != null) {
            Log.d("NotifView", "cancelErrorSnackbar");
            this.errorSnackbar.dismiss();
            this.errorSnackbar = null;
        }
    }

    /**
     * Each show method dismisses the previous snackbar of its own kind, so each field holds at
     * most one live snackbar.
     */
    protected Snackbar showInfoSnackbar(String message, String action, OnClickListener listener) {

        dismissInfoSnackbar();
        this.infoSnackbar = SnackbarFactory.createSnackbar(context, coordinator, message, Snackbar.LENGTH_LONG, action, listener, 10);
        this.infoSnackbar.show();
        return this.infoSnackbar;
    }

    protected void dismissInfoSnackbar() {
        if (this.infoSnackbar != null) {
            this.infoSnackbar.dismiss();
            this.infoSnackbar = null;
        }
    }

    protected Snackbar showMessageSnackbar(String message) {
        dismissMessageSnackbar();
        // A short snackbar with no action, used for plain messages such as the nothing-to-clear
        // notice.
        this.messageSnackbar = SnackbarFactory.createSnackbar(context, coordinator, message, Snackbar.LENGTH_SHORT, null, null, 10);
        this.messageSnackbar.show();
        return messageSnackbar;
    }

    protected void dismissMessageSnackbar() {
        if (messageSnackbar != null) {
            messageSnackbar.dismiss();
            messageSnackbar = null;
        }
    }


    /**
     * Keeps the local service reference and reloads the lists once the bind completes; a
     * disconnect only drops the reference.
     */
    class NotifServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("NotifView", "notif service connected");
            NotificationFilterService.LocalBinder binder = (NotificationFilterService.LocalBinder) service;
            notifService = binder.getService();
            refreshData();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("NotifView", "notif service disconnected");
            notifService = null;
        }
    }

    /**
     * Any previous connection is unbound before a new one is created, so at most one binding is
     * held. A failed bind shows an error snackbar pointing to the access settings.
     */
    void bindNotifService() {
        Log.d("NotifView", "bindNotifService " + (serviceConnection == null));
        if (serviceConnection != null) {
            Log.d("NotifView", "unbind prev service connection");
            context.unbindService(serviceConnection);
        }
        Intent i = getBindNotifServiceIntent();
        serviceConnection = new NotifServiceConnection();
        boolean result = context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d("NotifView", "bindService result " + result);
        if (!result) {
            showErrorSnackbar(context.getString(AppResources.StringRes.notification_access_error_snackbar_label), context.getString(AppResources.StringRes.notification_access_error_snackbar_action), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNotifAccessSettings();
                }
            });
        } else {
            dismissErrorSnackbar();
        }
    }

    /**
     * Safe to call when not bound; the null check makes repeated calls no-ops.
     */
    void unbindNotifService() {
        Log.d("NotifView", "unbinding service connection " + (serviceConnection != null));
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
    }


    public void openNotifAccessSettings() {
        NotificationUtils.openListenerSettings(context);
        if (observer != null) {
            observer.onAccessRequested();
        }
    }


    @Override
    public boolean canMoveItem(NotifRvAdapter adapter, int section, int fromPosition, int toSection, int toPosition) {
        switch (section) {
            case 0:
                this.adapter.getPairSection().swap(fromPosition, toPosition, true);
                notifManager.swapQueued(fromPosition, toPosition, this);
                break;
            case 1:
                this.adapter.getModelSection().swap(fromPosition, toPosition, true);
                notifManager.moveNotif(fromPosition, showType, toPosition, this);
                break;
        }
        return true;
    }

    @Override
    public void onItemSwiped(NotifRvAdapter adapter, int section, final int itemIndex, int direction, NotifRvAdapter.NotifViewHolder holder) {
        NotifModel model;
        NotifManager.NotifBucket bucket = showType;
        boolean checked;
        switch (section) {
            case 0:
                model = this.adapter.getPairSection().get(itemIndex).first;
                checked = this.adapter.getPairSection().isChecked(itemIndex);
                break;
            case 1:
                model = this.adapter.getModelSection().get(itemIndex);
                checked = this.adapter.getModelSection().isChecked(itemIndex);
                break;
            default:
                // Only sections 0 and 1 exist; any other value is a programming error.
                throw new IllegalStateException("Unknown section " + section + " idx " + itemIndex);
        }

        if (!checked) {
            if (direction == ItemTouchHelper.LEFT) {
                this.adapter.resetDrag(holder);

                // Animation is turned off so the checked-state change redraws without an
                // animation; the animator is restored on the next frame via post.
                recyclerView.setItemAnimator(null);
                switch (section) {
                    case 0:
                        adapter.getPairSection().setChecked(itemIndex, true);
                        break;
                    case 1:
                        adapter.getModelSection().setChecked(itemIndex, true);
                        break;
                }
                adapter.notifySectionItemChanged(section, itemIndex);
                holder.itemView.post(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.setItemAnimator(itemAnimator);
                    }
                });
            } else if (direction == ItemTouchHelper.RIGHT) {
                // Swipe to dismiss
                NotifModel deleted = null;
                switch (section) {
                    case 0:
                        // A removed pair carries its own bucket, which replaces showType so the
                        // commit targets the bucket the pair belongs to.
                        Pair<NotifModel, NotifManager.NotifBucket> pair = adapter.getPairSection().removeAt(itemIndex, true);
                        if (pair != null) {
                            deleted = pair.first;
                            bucket = pair.second;
                        }
                        break;
                    case 1:
                        deleted = adapter.getModelSection().removeAt(itemIndex, true);
                        break;
                }
                // The undo state records the model read before removal, the original index for
                // reinsertion, and pinned is true for section 0.
                if (deleted != null) {
                    setUndo(new UndoState(NotifManager.NotifChangeEvent.NotifChangeType.REMOVE, section, itemIndex, model, bucket, section == 0, this));
                }
            } else {
                Log.d("Excep", "Swipe do nothing " + model.getPackageName() + direction);
            }
        } else {
            // The same no-animation redraw as the left-swipe path, but clearing the checked flag.
            this.adapter.resetDrag(holder);
            recyclerView.setItemAnimator(null);
            switch (section) {
                case 0:
                    adapter.getPairSection().setChecked(itemIndex, false);
                    break;
                case 1:
                    adapter.getModelSection().setChecked(itemIndex, false);
                    break;
            }
            adapter.notifySectionItemChanged(section, itemIndex);
            holder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.setItemAnimator(itemAnimator);
                }
            });
        }
    }


    @Override
    public void onSnoozeOptionClicked(NotifRvAdapter adapter, int section, int itemIndex, NotifRvAdapter.NotifViewHolder holder, int button, SnoozeOption option) {
        final NotifModel model = adapter.getModelSection().get(itemIndex);
        // Buttons 1 and 2 snooze when an option is given, 3 opens the show-type view, and other
        // values are ignored.
        switch (button) {
            case 1:
            case 2:
                if (option != null) {
                    snoozeNotif(option, model, false);
                }
                break;
            case 3:
                openNotif(model, false);
                break;
            default:
                break;
        }
    }

    /**
     * Taps only notify the host; opening is left to the snooze button handler and the popup.
     */
    @Override
    public void onItemClicked(NotifRvAdapter adapter, int section, int itemIndex, NotifRvAdapter.NotifViewHolder holder) {
        if (observer != null) {
            observer.onItemTapped();
        }
    }

    @Override
    public void onItemLongPressed(NotifRvAdapter adapter, final int section, final int itemIndex, NotifRvAdapter.NotifViewHolder holder) {
        if (!reorderEnabled) {
            NotifModel model = null;
            switch (section) {
                case 0:
                    final ObservableList<Pair<NotifModel, NotifManager.NotifBucket>> pairSection = this.adapter.getPairSection();
                    model = pairSection.get(itemIndex).first;
                    break;
                case 1:
                    model = this.adapter.getModelSection().get(itemIndex);
                    break;
                default:
                    throw new IllegalStateException("Unknown section " + section + " idx " + itemIndex);
            }

            ListPopupWindow popup = createPopup(adapter, section, itemIndex, holder, model);
            if (popup != null) {
                popup.show();
            } else {
                dialog = createDialog(adapter, section, itemIndex, holder, model);
                dialog.show();
            }
        }
    }

    @Override
    public boolean onItemTouched(NotifRvAdapter adapter, NotifRvAdapter.NotifViewHolder holder, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            this.adapter.startDrag(holder);
        }
        return true;
    }



    /**
     * Optionally drops an existing snooze entry first, schedules the snooze either at a clock time
     * or after a number of minutes, and removes the model from the shown bucket until the returned
     * time in pair.first.
     */
    protected void snoozeNotif(SnoozeOption option, final NotifModel model, boolean cancelExisting) {
        if (cancelExisting) {
            snoozeManager.removeModel(model);
        }
        Pair<Long, NotifModel> pair = null;
        switch (option.type) {
            case AT_TIME:
                pair = snoozeManager.snoozeAt(option.getHour(), option.getMinute(), model, notifService);
                break;
            case FROM_NOW:
                pair = snoozeManager.snoozeMinutes(option.minutes, model, notifService);
                break;
        }
        // The snackbar action reopens the snoozed notification with the plain open intent.
        showInfoSnackbar(SnoozeLabels.getSnoozeLabel(context, option), context.getString(AppResources.StringRes.snoozed_confirm_snackbar_action), new OnClickListener() {
            @Override
            public void onClick(View v) {
                openNotif(model, true);
            }
        });

        NotifManager.NotifBucket showType = getShowType();
        switch (showType) {
            case RECENT:
                notifManager.removeNotifAt(model, NotifManager.NotifBucket.RECENT, pair.first, this);
                break;
            case HISTORY:
                notifManager.removeNotifAt(model, NotifManager.NotifBucket.HISTORY, pair.first, this);
                break;
        }
    }


    /**
     * Plain chooses the open intent, otherwise the bucket-specific intent. From an Activity the
     * request code 9000 routes the snooze result back to onActivityResult; from another context
     * the new-task flag is required to start an activity.
     */
    protected void openNotif(NotifModel model, boolean plain) {
        Intent i;
        if (plain) {
            i = buildOpenIntent(context, model, shownInStatusBar);
        } else {
            i = buildShowTypeIntent(context, model, showType, shownInStatusBar);
        }
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(i, 9000);
        } else {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
        if (observer != null) {
            observer.onActivityLaunched();
        }
    }

    /**
     * Event extra marking who caused a change; bus handlers compare owner with this view to decide
     * whether to scroll to the new item.
     */
    public static class ChangeSource {
        boolean flag;
        Object owner;

        public ChangeSource(boolean flag, Object owner) {
            this.flag = flag;
            this.owner = owner;
        }
    }

    /**
     * Bus subscriber mirroring NotifManager and snooze events into the adapter lists; it exists
     * only between registerObserver and unregisterObserver.
     */
    private class NotifObserver {

        @Subscribe
        public void onBNotifActiveNotifChanged(NotifManager.StatusEvent event) {
            String key = event.notification.getKey();
            // A status change for a key redraws its row in either section.
            adapter.getModelSection().notifyKeyChanged(key);
            adapter.getPairSection().notifyKeyChanged(key);
        }

        @Subscribe
        public void onBNotifDataChangedEvent(NotifManager.NotifChangeEvent event) {
            final NotifModel model = event.model;

            if (event.bucket != showType) {
                return;
            }
            if (event.extra instanceof NotifView.UndoState) {
                if (((UndoState) event.extra).owner == NotifView.this) {
                    return;
                }
            }
            Log.d("NotifView", "onBNotifDataChangedEvent " + event.type);
            dismissUndo();
            final ObservableList<NotifModel> notifList = adapter.getModelSection();
            switch (event.type) {
                case ADD:
                    // RECENT stores through put and HISTORY through add; with any other bucket the
                    // index stays -1, which equals NO_POSITION, so no scroll happens.
                    int index = -1;
                    switch (showType) {
                        case RECENT:
                            index = notifList.put(model, true);
                            break;
                        case HISTORY:
                            index = notifList.add(model, true);
                            break;
                    }
                    if (event.extra instanceof ChangeSource) {
                        ChangeSource src = (ChangeSource) event.extra;
                        // Only an addition this view requested scrolls to the new row, using the
                        // flat position within section 1.
                        if (src.owner == NotifView.this && index != RecyclerView.NO_POSITION) {
                            int flatPos = adapter.getFlatPosition(1, index);
                            recyclerView.scrollToPosition(flatPos);
                        }
                    }
                    break;
                case UPDATE:
                    switch (showType) {
                        case RECENT:
                            notifList.put(model, true);
                            break;
                        case HISTORY:
                            notifList.put(model, true);
                            break;
                    }
                    break;
                case REMOVE:
                    switch (showType) {
                        case RECENT:
                            // Removals reported by the listener service use removeEqual, all
                            // others removeMatching.
                            if (event.extra instanceof NotificationFilterService) {
                                notifList.removeEqual(model, true);
                            } else {
                                notifList.removeMatching(model, true);
                            }
                            break;
                        case HISTORY:
                            notifList.removeMatching(model, true);
                            break;
                    }
                    break;
                case REMOVE_BY_APP:
                    // App-wide removals only affect the RECENT list.
                    if (showType == NotifManager.NotifBucket.RECENT) {
                        notifList.removeMatching(model, true);
                    }
                    break;
                case CLEAR:
                    notifList.clear(true);
                    break;
                case INIT_REFRESH:
                case REFRESH:
                    refreshData();
                    break;
            }
        }

        @Subscribe
        public void onBNotifNotifPinChangedEvent(NotifManager.PairEvent event) {
            if (event.pair.second != showType) {
                return;
            }
            Log.d("NotifView", "onBNotifNotifPinChangedEvent " + event.type);
            dismissUndo();
            final ObservableList<Pair<NotifModel, NotifManager.NotifBucket>> iList = adapter.getPairSection();
            switch (event.type) {
                case ADD:
                    iList.add(event.pair, true);
                    if (event.extra instanceof ChangeSource) {
                        ChangeSource src = (ChangeSource) event.extra;
                        if (src.owner == NotifView.this) {
                            recyclerView.scrollToPosition(0);
                        }
                    }
                    break;
                case REMOVE:
                    iList.removeMatching(event.pair, true);
                    break;
            }
        }


        @Subscribe
        public void onBNotifDataMovedEvent(NotifManager.MoveEvent event) {
            // Skips moves for other buckets and moves this view reported itself in canMoveItem,
            // since those are already applied locally.
            if (event.bucket != NotifView.this.showType || event.extra == NotifView.this) {
                return;
            }
            Log.d("NotifView", "onBNotifDataMovedEvent " + event.to + " -> " + event.from);
            NotifView.this.adapter.getModelSection().swap(event.to, event.from, true);
            dismissUndo();
        }

        @Subscribe
        public void onSnoozeAdvancedActivityResult(SnoozeAdvancedActivity.SnoozeResultEvent event) {
            if (shownInStatusBar) {
                Log.d("NotifView", "onSnoozeAdvancedActivityResult(mShownInStatusBar)");
                NotifView.this.onActivityResult(9000, 9001, event.intent);
            }
        }
    }

    /**
     * Optional hooks fired from inflation and the start, stop and observing methods; each call is
     * skipped while no listener is set.
     */
    public interface ViewLifecycleListener {

        public void onInflated(Context context, NotifView view);
        public void onAttached(Context context, NotifView view);
        public void onDetached(Context context, NotifView view);

        public void onStarted(Context context, NotifView view);
        public void onStopped(Context context, NotifView view);

        public void onDestroyed(Context context, NotifView view);


    }

    /**
     * No setter exists here, so it is assigned directly; null disables every lifecycle callback.
     */
    protected ViewLifecycleListener lifecycleListener;

}
