/*
 * Shows two lists of notification models as cards in a sectioned RecyclerView: section 0 holds
 * model/bucket pairs and section 1 holds bare models. A view type is picked from each
 * notification's template style and action count. Cards are bound through NotifViewHolder, which
 * fills them from NotificationCache asynchronously. Clicks, long presses, snooze buttons, drags
 * and swipes reach the ActionListener as a section number plus an index inside that section.
 * attachTouchHelper must run before resetDrag or startDrag, since those use the helper it creates;
 * edit mode and snooze quick-select changes both force a full rebind.
 */
package org.solveto.notif.ui.adapter;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.support.v7.widget.helper.LeaveBehindViewHolder;
import android.support.v7.widget.helper.MyItemTouchHelper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.util.Collections;
import java.util.List;

import org.solveto.lib.spam.manager.bus.EventBus;
import org.solveto.lib.spam.model.NotifModel;
import org.solveto.lib.spam.ui.NotificationContainer;
import org.solveto.notif.AppResources;
import org.solveto.notif.util.NotifUtils;
import org.solveto.notif.manager.Callback2;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notif.manager.NotificationCache;
import org.solveto.notif.manager.Settings2;
import org.solveto.notif.manager.SnoozeManager;
import org.solveto.notif.model.SnoozeOption;
import org.solveto.notif.ui.ItemTouchCallback;
import org.solveto.notif.ui.ItemTouchHandler;
import org.solveto.notif.ui.ObservableList;
import org.solveto.notif.ui.SectionedRecyclerAdapter;
import org.solveto.notif.ui.swipe.SingleDirectionSwipeBehavior;
import org.solveto.notif.ui.swipe.SwipeActionBehavior;
import org.solveto.notif.ui.swipe.SwipeBehavior;
import org.solveto.notif.ui.swipe.SwipeBehaviorFactory;

/**
 * Acts as its own ItemTouchHandler, swipe override listener and swipe behavior factory, so the
 * touch callback built in attachTouchHelper asks this adapter for flags, drop rules and per-item
 * behaviors.
 */
public class NotifRvAdapter extends SectionedRecyclerAdapter implements ItemTouchHandler, SwipeActionBehavior.SwipeOverrideListener, SwipeBehaviorFactory {

    public static String TAG = "NotifRvAdapter";

    protected LayoutInflater inflater;
    /**
     * Positions passed to these callbacks are indexes inside a section, not adapter positions; the
     * adapter converts them with getSectionPosition first.
     */
    public interface ActionListener {
        void onItemSwiped(NotifRvAdapter adapter, int section, int position, int direction, NotifViewHolder holder);
        void onItemClicked(NotifRvAdapter adapter, int section, int position, NotifViewHolder holder);
        boolean canMoveItem(NotifRvAdapter adapter, int fromSection, int fromPosition, int toSection, int toPosition);
        boolean onItemTouched(NotifRvAdapter adapter, NotifViewHolder holder, MotionEvent event);
        void onItemLongPressed(NotifRvAdapter adapter, int section, int position, NotifViewHolder holder);
        void onSnoozeOptionClicked(NotifRvAdapter adapter, int section, int position, NotifViewHolder holder, int button, SnoozeOption option);
    }

    /**
     * Toggled only through setEditMode; while true, drag handles are shown, card and button clicks
     * are ignored and swipe flags drop to zero.
     */
    boolean editMode = false;
    /**
     * Registered on the shared event bus while the adapter is attached, so quick-select changes
     * trigger a rebind.
     */
    SnoozeEventSubscriber eventSubscriber = new SnoozeEventSubscriber();

    ItemTouchCallback swipeCallback;
    MyItemTouchHelper touchHelper;

    AttachStateListener attachListener;

    /**
     * Section 0; each entry's first element supplies the model shown and its id.
     */
    ObservableList<Pair<NotifModel, NotifManager.NotifBucket>> pairSection;
    ObservableList<NotifModel> modelSection;

    /**
     * The array order must match the section numbers 0 and 1 used in every switch below, since
     * sections are looked up by index.
     */
    ObservableList[] sections;

    /**
     * Both behaviors are handed out per item by getLeftBehavior and getRightBehavior; only the
     * action behavior reports back to this adapter as listener.
     */
    SwipeActionBehavior swipeActionBehavior;
    SingleDirectionSwipeBehavior leaveBehindBehavior;

    ActionListener listener;
    Settings2 settings;
    NotifManager notifManager;
    private NotificationCache notificationCache;

    public NotifRvAdapter(Context context) {
        super(context);

        inflater = LayoutInflater.from(context);

        // Each list is built with its own section number and this adapter.
        pairSection = new ObservableList<>(0, this);
        modelSection = new ObservableList<>(1, this);

        sections = new ObservableList[2];
        sections[0] = pairSection;
        sections[1] = modelSection;

        swipeActionBehavior = new SwipeActionBehavior(this.context);
        swipeActionBehavior.setListener(this);
        leaveBehindBehavior = new SingleDirectionSwipeBehavior(this.context);

        settings = Settings2.getInstance(this.context);
        notifManager = NotifManager.getInstance(this.context);
        notificationCache = NotificationCache.getInstance(this.context);
    }

    @Override
    protected void init() {
        // Stable ids come from the model ids returned by getSectionItemId, so the same
        // notification keeps its id across data changes.
        setHasStableIds(true);
    }

    /**
     * Creates the touch callback and helper; resetDrag and startDrag dereference touchHelper and
     * so depend on this having been called.
     */
    public void attachTouchHelper(RecyclerView recyclerView){
        swipeCallback = new ItemTouchCallback(context, this);
        touchHelper = new MyItemTouchHelper(swipeCallback);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    public void resetDrag(RecyclerView.ViewHolder vh){
        touchHelper.resetView(vh);
    }

    /**
     * Only an actual change has an effect: the swipe behavior is opened or closed to match, and
     * every card is rebound so drag handles and swipe flags follow the new mode.
     */
    public void setEditMode(boolean editMode) {
        if(editMode != this.editMode) {
            this.editMode = editMode;
            swipeActionBehavior.setOpen(this.editMode);
            notifyDataSetChanged();
        }
    }

    public void startDrag(RecyclerView.ViewHolder vh){
        touchHelper.startDrag(vh);
    }

    public ObservableList<NotifModel> getModelSection() {
        return modelSection;
    }

    public ObservableList<Pair<NotifModel, NotifManager.NotifBucket>> getPairSection() {
        return pairSection;
    }

    private Pair<NotifModel, NotifManager.NotifBucket> getPairAt(int idx) {
        return getPairSection().get(idx);
    }

    private NotifModel getModelAt(int idx) {
        return getModelSection().get(idx);
    }

    private ObservableList getSection(int section) {
        return sections[section];
    }

    public void setListener(ActionListener listener){
        this.listener = listener;
    }

    /**
     * Uses the model id from either section; a section number other than 0 or 1 yields
     * RecyclerView.NO_ID.
     */
    @Override
    public long getSectionItemId(int section, int idx) {
        switch (section) {
            case 0:
                return getPairAt(idx).first.getId();
            case 1:
                return getModelAt(idx).getId();
        }
        return RecyclerView.NO_ID;
    }

    @Override
    public int getSectionCount() {
        return sections.length;
    }

    @Override
    public int getSectionItemCount(int section) {
        return getSection(section).size();
    }

    /**
     * The view type is chosen from the notification's templateClass. A plain notification gets 0
     * without actions and 1 with any, for example 1 for two action buttons. Inbox, big-text and
     * big-picture styles get 2, 3 and 4, and media or any other style gets 0.
     */
    @Override
    public int getSectionItemViewType(int section, int position) {

        NotifModel model;

        String style;
        if(getSection(section) == pairSection) {
            Pair<NotifModel, NotifManager.NotifBucket> pair = pairSection.get(position);
            model = pair.first;
            style = pair.first.getNotif().templateClass;

        } else {
            model = modelSection.get(position);
            style = model.getNotif().templateClass;
        }
        int layout;
        if (TextUtils.isEmpty(style)) {
            int buttons;
            // Actions are read as framework actions from Android M on and as compat actions before
            // it; a null array counts as zero buttons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Notification.Action actions[] = notificationCache.getActions( model);
                buttons = actions == null ? 0 : actions.length;
            } else {
                NotificationCompat.Action[] actions = notificationCache.getCompatActions( model);
                buttons = actions == null ? 0 : actions.length;
            }
            if (buttons == 0) layout = 0;
            else layout = 1;
        } else {
            switch (style) {
                case "android.app.Notification$InboxStyle":
                    layout = 2;
                    break;
                case "android.app.Notification$BigTextStyle":
                    layout = 3;
                    break;
                case "android.app.Notification$BigPictureStyle":
                    layout = 4;
                    break;
                case "android.app.Notification$MediaStyle":
                    layout = 0;
                    break;
                default:
                    layout = 0;
                    break;
            }
        }
        return layout;
    }

    @Override
    public void onBindSectionViewHolder(RecyclerView.ViewHolder holder, int section, int idx) {
        bindSectionHolder((NotifViewHolder) holder, section, idx);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int layout) {
        return createHolder(viewGroup, layout);
    }

    /**
     * Resolves the model for the section, then binds it with the list's checked state for that
     * index. The holder receives the section as its index argument and the in-section index as its
     * position argument.
     */
    public void bindSectionHolder(NotifViewHolder holder, int section, int idx) {

        Log.d("Excep", "onBindViewHolder " + section + " " + idx);

        ObservableList items = getSection(section);

        NotifModel toShow;
        switch (section) {
            case 0:
                toShow = getPairAt(idx).first;
                break;
            case 1:
                toShow = getModelAt(idx);
                break;
            default:
                throw new IllegalStateException("Unknown section " + section + " idx " + idx);

        }
        holder.bind(toShow, section, idx, items.isChecked(idx));
    }

    /**
     * Every view type inflates the same item layout.
     */
    public NotifViewHolder createHolder(ViewGroup parent, int layout) {
        View v = inflater.inflate(AppResources.LayoutRes.notif_list_item, parent, false);
        return new NotifViewHolder(v, context);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // A new attach-state listener is made on each attach; it and onDetachedFromRecyclerView
        // share attachListener as a flag, so whichever runs first unregisters the subscriber and
        // the other does nothing.
        attachListener = new AttachStateListener();
        recyclerView.addOnAttachStateChangeListener(attachListener);
        EventBus.getInstance().register(eventSubscriber);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if(attachListener != null) {
            EventBus.getInstance().unregister(eventSubscriber);
            recyclerView.removeOnAttachStateChangeListener(attachListener);
            attachListener = null;
        }
    }

    /**
     * Section 0 items may only be swiped right, when right swipe is enabled. Section 1 items get
     * flags only on Android O and later and only when their key is not active; in every other case
     * null is returned. Whenever the action behavior is open, which edit mode sets, swipe flags
     * are zero and only dragging remains.
     */
    @Override
    public Integer getMovementFlagsOverride(SwipeActionBehavior swipeActionBehavior, MyItemTouchHelper.Callback base, RecyclerView recyclerView, RecyclerView.ViewHolder vh) {
        int [] section = getSectionPosition(vh.getAdapterPosition());

        int dragFlags = 0;
        int swipeFlags = 0;

        Integer flags;

        if (section[0] == 0) {
            dragFlags = swipeActionBehavior.getDragFlags();

            swipeFlags = swipeActionBehavior.isRightSwipeEnabled() ? ItemTouchHelper.RIGHT : 0;

            flags = MyItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeActionBehavior.isOpen() ? 0 : swipeFlags);
        } else {
            NotifModel model = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                switch (section[0]) {
                    case 0:
                        model = getPairAt(section[1]).first;
                        break;
                    case 1:
                        model = getModelAt(section[1]);
                        break;
                }
            }
            // Items whose key is active also get null flags rather than a computed value.
            if (model != null && !notifManager.isKeyActive(model.getKey())) {
                dragFlags = swipeActionBehavior.getDragFlags();

                // left swipe is not offered for these items
                swipeFlags = swipeActionBehavior.getSwipeFlags() & (~ItemTouchHelper.LEFT);

                // Left swipe is masked out here; for example, behavior swipe flags of LEFT|RIGHT
                // (4|8 = 12) become 12 & ~4 = 8, which is RIGHT only.
                flags = MyItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeActionBehavior.isOpen() ? 0 : swipeFlags);
            } else {
                flags = null;
            }

        }
        return flags;
    }

    /**
     * A drag may only drop over an item in the same section, so items never move between the pair
     * list and the model list.
     */
    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {

        int currentPosition = current.getAdapterPosition();
        int targetPosition = target.getAdapterPosition();

        int [] sectionCurrent = getSectionPosition(currentPosition);
        int [] sectionTarget = getSectionPosition(targetPosition);

        boolean ok = sectionCurrent[0] == sectionTarget[0];

        return ok;
    }

    /**
     * Both positions are converted to section and index; without a listener no move is allowed.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        boolean result = false;
        if(listener!= null) {

            int [] section = getSectionPosition(fromPosition);
            int [] targetSection = getSectionPosition(toPosition);
            result = listener.canMoveItem(this, section[0], section[1], targetSection[0], targetSection[1]);
        }

        return result;
    }

    /**
     * The adapter position is converted to section and index before the listener is told which
     * item was swiped.
     */
    @Override
    public void onItemSwiped(int position, int direction, RecyclerView.ViewHolder holder) {

        if(listener!= null) {
            int [] section = getSectionPosition(position);
            listener.onItemSwiped(this, section[0], section[1], direction, (NotifViewHolder) holder );
        }
    }

    /**
     * Checked items, which bind shows as their leave-behind view, get the single-direction
     * behavior and the others get the action behavior; a holder without an adapter position gets
     * no behavior.
     */
    @Override
    public SwipeBehavior getLeftBehavior(RecyclerView recyclerView, RecyclerView.ViewHolder vh, int position) {
        SwipeBehavior behavior;
        int pos = vh.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) behavior = null;
        else {
            int[] sectionPos = getSectionPosition(pos);
            behavior = getSection(sectionPos[0]).isChecked(sectionPos[1]) ? leaveBehindBehavior : swipeActionBehavior;
        }
        return behavior;
    }

    /**
     * Follows the same rule as getLeftBehavior, so both swipe directions resolve to the same
     * behavior for a given item.
     */
    @Override
    public SwipeBehavior getRightBehavior(RecyclerView recyclerView, RecyclerView.ViewHolder vh, int position) {
        SwipeBehavior behavior;

        int pos = vh.getAdapterPosition();
        if(pos == RecyclerView.NO_POSITION) behavior = null;
        else {
            int[] sectionPos = getSectionPosition(pos);

            behavior = getSection(sectionPos[0]).isChecked(sectionPos[1]) ? leaveBehindBehavior : swipeActionBehavior;
        }
        return behavior;
    }

    /**
     * One card: bind sets its static parts at once and loadNotification fills the notification
     * content later, when the cache calls back. Card clicks, long presses, snooze button clicks
     * and drag-handle touches are all forwarded to the adapter's listener.
     */
    public class NotifViewHolder extends LeaveBehindViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

        protected Context context;

        protected NotifModel boundModel;
        protected int position;
        protected int index;

        protected CardView cardView;
        protected View contentContainer;
        protected ImageView dragHandle;
        protected ImageView pinnedLabel;
        protected ImageView snoozableLabel;
        protected NotificationContainer notifContainer;

        protected View expandedView;
        protected Button leftButton;
        protected Button midButton;
        protected Button rightButton;

        protected TextView snoozeLabel;
        protected ImageView snoozeIcon;

        public NotifViewHolder (View view, Context context) {
            super(view);
            this.context = context;

            contentContainer = view.findViewById(AppResources.IdRes.card_view_container);
            cardView = view.findViewById(AppResources.IdRes.card_view);
            // contentView and leaveBehindView are inherited from LeaveBehindViewHolder; they are
            // the two layers that bind swaps for checked items.
            contentView = contentContainer;
            dragHandle = view.findViewById(AppResources.IdRes.drag_handle);
            pinnedLabel = view.findViewById(AppResources.IdRes.pinned_label);
            snoozableLabel = view.findViewById(AppResources.IdRes.snoozable_label);
            notifContainer = view.findViewById(AppResources.IdRes.notif_container);

            leaveBehindView = view.findViewById(AppResources.IdRes.leave_behind);
            leftButton = view.findViewById(AppResources.IdRes.button_left);
            midButton =  view.findViewById(AppResources.IdRes.button_mid);
            rightButton = view.findViewById(AppResources.IdRes.button_right);
            snoozeLabel = view.findViewById(AppResources.IdRes.snooze_label);
            snoozeIcon = view.findViewById(AppResources.IdRes.snooze_icon);
            
            cardView.setOnClickListener(this);
            cardView.setOnLongClickListener(this);

            dragHandle.setOnTouchListener(this);

            leftButton.setOnClickListener(this);
            midButton.setOnClickListener(this);
            rightButton.setOnClickListener(this);

            // Below Android O the notification container gets a 64 dp minimum height, for example
            // 128 px at a display density of 2.0.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                int minHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, context.getResources().getDisplayMetrics());
                notifContainer.setMinimumHeight(minHeight);
            }
        }

        /**
         * boundModel is stored before the async load starts; the load's callback compares against
         * it to drop stale results.
         */
        public void bind(NotifModel model, int index, int position, boolean isChecked) {

            boundModel = model;
            this.position = position;
            this.index = index;


            loadNotification(model, index, position, isChecked);

            int bkgColor;

            // A background color set in settings overrides the per-model color from NotifUtils.
            if(settings.hasNotifCardBkgColor()) {
                bkgColor = settings.getNotifCardBkgColor();
            } else {
                bkgColor = NotifUtils.getBackgroundColor(context, model);
            }
            cardView.setCardBackgroundColor(bkgColor);

            // Checked items show only the leave-behind layer. Unchecked items reset the content's
            // alpha and horizontal translation so a recycled, previously swiped card shows in
            // place.
            if (isChecked) {
                contentView.setAlpha(0f);
                leaveBehindView.setAlpha(1f);
                contentView.setVisibility(View.INVISIBLE);
                leaveBehindView.setVisibility(View.VISIBLE);
            } else {
                contentView.setAlpha(1f);
                ViewCompat.setTranslationX(contentView, 0f);
                contentView.setVisibility(View.VISIBLE);
                leaveBehindView.setVisibility(View.INVISIBLE);
            }

            // The pinned label follows the model's dismissed flag and the snoozable label follows
            // whether its key is active in NotifManager.
            if (model.isDismissed())
                pinnedLabel.setVisibility(View.VISIBLE);
            else
                pinnedLabel.setVisibility(View.GONE);

            if(notifManager.isKeyActive(model.getKey())) {
                snoozableLabel.setVisibility(View.VISIBLE);
            } else {
                snoozableLabel.setVisibility(View.GONE);
            }

            if(editMode){
                dragHandle.setVisibility(View.VISIBLE);
            } else {
                dragHandle.setVisibility(View.GONE);
            }

            // Snooze button labels are redone on each bind, which is how quick-select changes
            // reach visible cards after notifyDataSetChanged.
            bindSnoozeOptions(settings.getSnoozeQuickSelect());

        }

        /**
         * Requests the Notification from the cache and inflates its RemoteViews into the container
         * when the callback arrives.
         */
        protected void loadNotification(final NotifModel model, final int index, final int position, final boolean isChecked) {

            notificationCache.getNotificationAsync(context, model, new Callback2<Notification>() {
                @Override
                public void accept(Notification o) {
                    // A holder rebound to another model meanwhile keeps that model's content.
                    if (boundModel != model) {
                        return;
                    }
                    // The expanded layout is preferred when present; otherwise the collapsed
                    // content view is used.
                    RemoteViews notifContentView = o.contentView;
                    if(o.bigContentView != null) {
                        notifContentView = o.bigContentView;
                    }

                    try {
                        if(notifContentView != null) {

                            // The previous inflated view is removed first so a recycled holder
                            // never stacks two notification layouts.
                            notifContainer.removeView(expandedView);
                            expandedView = notifContentView.apply(context, notifContainer);
                            notifContainer.addView(expandedView);
                            // The container learns whether an expanded layout was applied,
                            // receiving null for collapsed-only notifications.
                            if(o.bigContentView != null){
                                notifContainer.setExpandedNotifView(expandedView);
                            } else {
                                notifContainer.setExpandedNotifView(null);
                            }

                            // A text color set in settings is applied to every text view in the
                            // inflated layout.
                            if (settings.hasNotifCardTextColor()) {
                                int color = settings.getNotifCardTextColor();

                                NotifUtils.setTextColorRecursively(expandedView, color);
                            }
                        }
                    } catch (Exception ex){
                        // Applying remote views can throw, so a failure leaves the card without
                        // content and is only logged.
                        Log.d(TAG, "notifContentView apply failed " + model.getPackageName(), ex);
                    }

                }
            });
        }

        /**
         * Sorts the given options with the option comparator, then labels the left button with the
         * first and the middle button with the second and stores each option as its tag. Options
         * after the second are ignored and the right button is not set here.
         */
        void bindSnoozeOptions(List<SnoozeOption> options) {

            Collections.sort(options, new SnoozeOption.SnoozeOptionComparator());

            for(int i=0;i<options.size();++i) {
                SnoozeOption option = options.get(i);
                String label = SnoozeManager.formatOptionShort(context, option);
                if(i==0) {
                    leftButton.setTag(option);
                    leftButton.setText(label);
                } else if (i==1) {
                    midButton.setTag(option);
                    midButton.setText(label);
                }
            }

        }

        /**
         * Does nothing in edit mode. Buttons map to 1, 2 and 3 for left, middle and right and
         * report a snooze option. Any other view is treated as a card click, which fires the
         * notification's content intent.
         */
        @Override
        public void onClick(View view) {
            if(!editMode) {
                int button = -1;
                if (view == leftButton) button = 1;
                else if (view == midButton) button = 2;
                else if (view == rightButton) button = 3;

                if (button != -1) {
                    if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        int idx = getAdapterPosition();
                        // The option comes from the tag that bindSnoozeOptions stored on the
                        // button.
                        SnoozeOption option = (SnoozeOption) view.getTag();
                        int[] section = getSectionPosition(idx);
                        listener.onSnoozeOptionClicked(NotifRvAdapter.this, section[0], section[1], this,
                                button, option);
                    }
                } else {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        int[] sectionPosition = getSectionPosition(position);
                        NotifModel model;
                        switch (sectionPosition[0]) {
                            case 0:
                                model = getPairAt(sectionPosition[1]).first;
                                break;
                            case 1:
                                model = getModelAt(sectionPosition[1]);
                                break;
                            default:
                                throw new IllegalStateException("Unknown section " + sectionPosition[0] + " idx " + sectionPosition[1]);
                        }

                        // A cancelled intent and a missing intent each show a short toast instead.
                        PendingIntent contentIntent = notificationCache.getContentIntent(model);
                        if (contentIntent != null) {
                            try {
                                contentIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                Toast.makeText(context, AppResources.StringRes.notif_pending_intent_cancelled, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, AppResources.StringRes.notif_clicked_no_action_associated, Toast.LENGTH_SHORT).show();
                        }
                        // The listener is told of the click whatever the result of sending the
                        // intent.
                        if (listener != null) {
                            listener.onItemClicked(NotifRvAdapter.this, sectionPosition[0], sectionPosition[1], this);
                        }


                    }
                }
            }
        }

        /**
         * Always consumes the long press so that a click is not delivered as well, even when there
         * is no listener or position.
         */
        @Override
        public boolean onLongClick(View view) {
            if(listener != null) {
                int pos = getAdapterPosition();
                if(pos != RecyclerView.NO_POSITION) {
                    int[] section = getSectionPosition(pos);
                    listener.onItemLongPressed(NotifRvAdapter.this, section[0], section[1], this);
                }
            }
            return true;
        }

        /**
         * Attached to the drag handle only; the listener decides whether the touch is consumed,
         * and without one it is not.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (listener != null) {
                return listener.onItemTouched(NotifRvAdapter.this, this, event);
            }
            return false;
        }

    }

    /**
     * Otto delivers the settings event to this method while the subscriber is registered; a full
     * rebind refreshes every card's snooze buttons.
     */
    protected class SnoozeEventSubscriber {
        @Subscribe
        public void onSnoozeQuickSelectChangedEvent(Settings2.SnoozeQuickSelectChanged event) {
            notifyDataSetChanged();
        }
    }

    /**
     * Covers the case where the RecyclerView leaves the window without the adapter being detached,
     * so the bus subscription still ends.
     */
    class AttachStateListener  implements View.OnAttachStateChangeListener {

        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {

            // The null check keeps unregistering to a single run when onDetachedFromRecyclerView
            // has already cleaned up.
            if(attachListener != null) {
                EventBus.getInstance().unregister(eventSubscriber);
                v.removeOnAttachStateChangeListener(attachListener);
                attachListener = null;
            }
        }
    }

}
