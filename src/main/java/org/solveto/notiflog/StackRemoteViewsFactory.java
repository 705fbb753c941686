/*
 * Supplies the rows of one widget's list: queued pairs first, then the notifs of one bucket. Both
 * lists are fetched from NotifManager in onCreate and again in onDataSetChanged, which the host
 * calls after DataListener's notify. getCount and getViewAt index the two lists as one. Each row
 * shows the cached notification's own view on a colored card and carries a fill-in intent with the
 * notif id, which the widget's click template turns into a broadcast.
 */
package org.solveto.notiflog;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import org.solveto.lib.spam.model.NotifModel;
import org.solveto.notif.manager.NotificationCache;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notif.manager.NotifManager.NotifBucket;
import org.solveto.notif.manager.Settings2;
import org.solveto.notif.util.NotifUtils;

class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context;
    private NotifManager.NotifBucket sourceType;
    private int appWidgetId;

    List<Pair<NotifModel, NotifBucket>> pinnedItems = new ArrayList<>();
    List<NotifModel> historyItems = new ArrayList<>();
    private NotifManager notifManager;
    Settings2 settings;

    public StackRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        this.notifManager = NotifManager.getInstance(context);
        this.settings = Settings2.getInstance(context);

        // Falls back to HISTORY when the extra is absent; the stored ordinal must be a valid index
        // into values().
        int ordinal = intent.getIntExtra(NotifLogAppWidget.showTypeExtra, NotifBucket.HISTORY.ordinal());
        sourceType = NotifBucket.values()[ordinal];
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        pinnedItems = notifManager.getQueuedPairs();
        historyItems = notifManager.getNotifs(sourceType);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return pinnedItems.size() + historyItems.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {

        NotifModel model;
        // Later positions are shifted past the pinned rows: with 2 pinned and 5 history items the
        // count is 7, and position 3 maps to history index 1.
        if (position < pinnedItems.size()) {
            model = pinnedItems.get(position).first;
        } else {
            position -= pinnedItems.size();
            model = historyItems.get(position);
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_notif_list_item);
        remoteViews.removeAllViews(R.id.notif_container);

        // Inflate our layout from the cache
        Notification notification = NotificationCache.getInstance(context).getNotification(context, model);
        RemoteViews contentView = notification.contentView;
        // Uses the expanded layout when the notification has one, and the collapsed contentView
        // otherwise.
        remoteViews.addView(R.id.notif_container, notification.bigContentView != null ? notification.bigContentView : contentView);

        // The label is shown only for models reporting isDismissed, and it is tinted with the
        // accent color.
        if(model.isDismissed()) {
            remoteViews.setViewVisibility(R.id.pinned_label, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.pinned_label, View.GONE);
        }
        remoteViews.setInt(R.id.pinned_label, "setColorFilter", context.getResources().getColor(R.color.colorAccent));

        // Card background: the user's color if one is set, otherwise one derived from the notif.
        remoteViews.setInt(R.id.notif_container, "setBackgroundColor", settings.hasNotifCardBkgColor() ? settings.getNotifCardBkgColor() : NotifUtils.getBackgroundColor(context, model));

        Intent fillInIntent = new Intent();
        fillInIntent.putExtra(NotifLogAppWidget.notifIdExtra, model.getId());
        // Merged into the list's click template, so a tap reaches NotifLogAppWidget.onReceive
        // carrying this id.
        remoteViews.setOnClickFillInIntent(R.id.notif_container, fillInIntent);

        return remoteViews;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {
        // Refetches both lists so the following getCount and getViewAt calls see current data.
        this.historyItems = notifManager.getNotifs(sourceType);
        this.pinnedItems = notifManager.getQueuedPairs();
    }
}
