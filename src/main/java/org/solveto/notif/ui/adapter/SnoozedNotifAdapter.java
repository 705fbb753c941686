/*
 * Shows snoozed notifications as cards in a RecyclerView, one per pair of snooze time in epoch
 * milliseconds and notification model. insertItem keeps the list in ascending time order, while
 * addItems and setItems store collections in the order they are given. Binding a card fetches the
 * Notification from NotificationCache asynchronously, inflates its RemoteViews into the card and
 * keeps it as the card's tag, so a click can fire its content intent. Long clicks, drag moves and
 * swipes are forwarded to the ItemListener set with setListener. With no listener, moves are
 * rejected and swipes and long clicks do nothing.
 */
package org.solveto.notif.ui.adapter;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.util.Pair;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.solveto.lib.spam.model.NotifModel;
import org.solveto.notif.AppResources;
import org.solveto.notif.manager.Callback2;
import org.solveto.notif.manager.NotificationCache;
import org.solveto.notif.manager.Settings2;
import org.solveto.notif.ui.ItemTouchHandler;
import org.solveto.notif.util.NotifUtils;

public class SnoozedNotifAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHandler {

    public static String TAG = "SnoozedNotifRvAdapter";

    /**
     * Ascending by snooze time only when items arrive through insertItem or as already sorted
     * collections, because addItems and setItems never sort.
     */
    List<Pair<Long, NotifModel>> items = new ArrayList<>();

    Context context;
    LayoutInflater inflater;
    Settings2 settings;
    /**
     * Chosen once in the constructor from the 24-hour setting, so a later change to that setting
     * is not picked up by this adapter.
     */
    SimpleDateFormat timeFormat;
    ItemListener listener;

    public SnoozedNotifAdapter(final Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.settings = Settings2.getInstance(this.context);

        if(settings.isHourOfDayTime()){
            timeFormat = new SimpleDateFormat("HH:mm");
        } else {
            timeFormat = new SimpleDateFormat("h:mm a");
        }
    }

    /**
     * Inserts before the first item whose time is greater than or equal to the new one and returns
     * that index. Times [10, 20, 30] with 25: index becomes 1, then 2, then stays 2 because 25 is
     * not above 30, giving [10, 20, 25, 30]. Inserting 20 stops at index 1, ahead of the existing
     * 20. Inserting 40 ends at 3, which appends. An empty list gives 0.
     */
    public int insertItem(Pair<Long, NotifModel> item, boolean notify){
        int index = 0;
        for(int i=0; i<items.size(); i++){
            index = i;
            Pair<Long, NotifModel> itemAtIndex = items.get(i);
            if(item.first > itemAtIndex.first){
               index++;
            } else {
               break;
            }
        }

        items.add(index, item);
        if(notify) {
            notifyItemInserted(index);
        }
        return index;
    }

    /**
     * Appends the whole collection at the end and returns the index of its first element. The
     * count and start index are read before addAll, so they describe the inserted block.
     */
    public int addItems(Collection<Pair<Long, NotifModel>> addableItems, boolean notify){
        int count = addableItems.size();
        int index = items.size();
        items.addAll(addableItems);
        if(notify){
            notifyItemRangeInserted(index, count);
        }
        return index;
    }

    /**
     * Replaces every item at once, so only a full data-set change notification fits here.
     */
    public void setItems(Collection<Pair<Long, NotifModel>> newItems, boolean notify){
        items.clear();
        items.addAll(newItems);
        if(notify){
            notifyDataSetChanged();
        }
    }

    /**
     * indexOf matches with Pair.equals, which compares both the time and the model. Only the first
     * match is removed. When nothing matches, -1 is returned and no notification is sent.
     */
    public int removeItem(Pair<Long, NotifModel> item, boolean notify){
        int index = items.indexOf(item);
        if(index != -1){
            items.remove(index);
            if(notify){
                notifyItemRemoved(index);
            }
        }
        return index;
    }

    public Pair<Long, NotifModel> getItem(int index){

        return items.get(index);
    }

    public int getSize(){
        return items.size();
    }

    /**
     * The size is kept before clear() because the notification needs the count of removed rows. An
     * empty list returns without notifying. One item sends a single removal at index 0, and more
     * items send one range removal.
     */
    public void clearItems(boolean notify){
        final int size = items.size();
        if(size == 0){
            return;
        }
        items.clear();
        if(notify) {
            if(size == 1){
                notifyItemRemoved(size -1);
            } else if (size > 1){
                notifyItemRangeRemoved(0, size);
            }
        }
    }

    public void setListener(ItemListener listener){
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because createItemViewHolder is the only place holders are made and the
        // adapter has one view type.
        bindItem((SnoozedNotifViewHolder)holder, position);
    }

    public SnoozedNotifViewHolder createItemViewHolder(ViewGroup parent, int viewType){
        final View itemView = inflater.inflate(AppResources.LayoutRes.snoozed_notif_list_item, parent, false);

        return new SnoozedNotifViewHolder(itemView, context);
    }

    public void bindItem(final SnoozedNotifViewHolder holder, final int position){
        Pair<Long, NotifModel> item = items.get(position);
        holder.bind(item, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Inner class, so it reads the adapter's settings, timeFormat and listener directly. Each bind
     * replaces item and position.
     */
    class SnoozedNotifViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {

        View rootView;
        Context context;
        CardView card;
        FrameLayout notifContainer;
        Pair<Long, NotifModel> item;
        TextView snoozeTime;
        int position;

        public SnoozedNotifViewHolder(View itemView, Context context) {
            super(itemView);
            this.rootView = itemView;
            this.context = context;

            card = (CardView) itemView.findViewById(AppResources.IdRes.card_view);
            notifContainer = (FrameLayout) itemView.findViewById(AppResources.IdRes.notif_container);
            snoozeTime = (TextView) itemView.findViewById(AppResources.IdRes.snooze_time);

            // Listeners sit on the card, which is the view whose tag holds the Notification read
            // back in onClick.
            card.setOnClickListener(this);
            card.setOnLongClickListener(this);
        }

        public void bind(Pair<Long, NotifModel> item, final int position) {
            this.item = item;
            this.position = position;

            final Long time = this.item.first;
            final NotifModel model = this.item.second;

            // A recycled holder still carries the previous item's tag and views. Clearing them
            // first stops the card from showing or firing the old notification while the new one
            // loads.
            card.setTag(null);
            notifContainer.removeAllViews();

            NotificationCache.getInstance(context).getNotificationAsync(
                    context,
                    model,
                    new Callback2<Notification>() {
                        @Override
                        public void accept(Notification notif) {

                            // only if we are still on the item that triggered this
                            if (getAdapterPosition() == position) {
                                card.setTag(notif);
                                // The expanded bigContentView wins when present. If neither view
                                // exists, the card stays empty but the tag is still set, so
                                // clicking still works.
                                RemoteViews contentView = notif.contentView;
                                if (notif.bigContentView != null) {
                                    contentView = notif.bigContentView;
                                }

                                if(contentView != null){
                                    try {
                                        // An exception while applying the remote views is only
                                        // logged, which leaves the container empty for this card.
                                        final View view = contentView.apply(context, notifContainer);
                                        notifContainer.addView(view);
                                    } catch (Exception e) {
                                        Log.d(TAG, "notifContentView apply failed", e);
                                    }
                                }
                            }
                        }
                    }
            );

            // The time is read as epoch milliseconds. For example, 14:05 shows as "14:05" in
            // 24-hour mode and "2:05 PM" otherwise.
            final String timeText = timeFormat.format(new Date(time));
            final String snoozedTimeStr = context.getString(AppResources.StringRes.activity_snoozed_notif_notif_label, timeText);
            snoozeTime.setText(snoozedTimeStr);

            // A card colour set by the user overrides the colour NotifUtils derives from the
            // notification.
            final int cardBkgColor;
            if(settings.hasNotifCardBkgColor()){
                cardBkgColor = settings.getNotifCardBkgColor();
            } else {
                cardBkgColor = NotifUtils.getBackgroundColor(context, model);
            }
            card.setCardBackgroundColor(cardBkgColor);

            final int textColor = settings.getAppTextColor();
            snoozeTime.setTextColor(textColor);
        }

        @Override
        public void onClick(final View v) {
            // The tag stays null until the async load for the current bind delivers, and a click
            // before that does nothing.
            final Object tag = v.getTag();
            final Notification notif = (Notification)tag;
            if(notif != null) {
                if(notif.contentIntent != null){
                    try {
                        // A cancelled PendingIntent only prints its stack trace. A notification
                        // without a content intent shows a toast instead.
                        notif.contentIntent.send();

                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(context, AppResources.StringRes.notif_clicked_no_action_associated, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public boolean onLongClick(final View v) {
            if(listener != null) {
                final int position = getAdapterPosition();
                listener.onItemLongClicked(SnoozedNotifAdapter.this, position);
            }

            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    @Override
    public boolean canDropOver(final RecyclerView recyclerView, final RecyclerView.ViewHolder current, final RecyclerView.ViewHolder target) {
        // Any row may be dropped over any other, so every drag target is accepted.
        return true;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if(this.listener != null){
            // The adapter never reorders its own list on a move. The listener's return value
            // decides whether the move is accepted, and without a listener it is refused.
            return this.listener.onItemMove(this, fromPosition, toPosition);
        }
        return false;
    }

    @Override
    public void onItemSwiped(final int position, final int direction, final RecyclerView.ViewHolder viewHolder) {
        if(this.listener != null) {
            // The adapter does not remove the swiped row itself. The listener is expected to do
            // that, for example through removeItem.
            this.listener.onItemSwiped(this, position, direction);
        }
    }

    public static interface ItemListener {
        void onItemLongClicked(SnoozedNotifAdapter adapter, int position);
        boolean onItemMove(SnoozedNotifAdapter adapter, int fromPosition, int toPosition);
        void onItemSwiped(SnoozedNotifAdapter adapter, int position, int direction);
    }

}
