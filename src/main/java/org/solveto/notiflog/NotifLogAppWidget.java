/*
 * Puts a list of logged notifications on each placed home-screen widget and keeps it current.
 * onUpdate and onAppWidgetOptionsChanged build RemoteViews whose list rows come from
 * NotifLogAppWidgetService, and whose rows share one click broadcast that returns to onReceive
 * with a notif id. One static DataListener is created by onEnabled or registerDataListener and
 * dropped by onDisabled. It listens on the event bus and asks the widget host to reload list data
 * when notif buckets, queued pairs or the floatie size change.
 */
package org.solveto.notiflog;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import org.solveto.lib.spam.manager.bus.EventBus;
import org.solveto.lib.spam.model.NotifModel;
import org.solveto.notif.manager.NotificationCache;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notif.manager.NotifManager.NotifBucket;
import org.solveto.notif.manager.Settings2;

/**
 * Implementation of App Widget functionality.
 */
public class NotifLogAppWidget extends AppWidgetProvider {

    /**
     * Extra key that carries the NotifBucket ordinal from createIntent to the list factory, which
     * turns it back into a bucket.
     */
    public static String showTypeExtra = "show_type";
    /**
     * Action of the broadcast sent when a list row is tapped; onReceive only handles intents with
     * this action itself.
     */
    public static String clickAction = "NotifLogAppWidget.CLICK";
    /**
     * Extra key that each row's fill-in intent sets to its notif id; onReceive reads it back.
     */
    public static String notifIdExtra = "notif_id";
    private boolean fullLayout = true;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context, appWidgetId, fullLayout));
        }
    }

    /**
     * Registers the data listener if it hadn't been done yet. The datalistener is used to
     * notify the appwidget about changes and decide wether its data should be refreshed.
     */
    public static void registerDataListener(Context context) {
        ComponentName componentName = new ComponentName(context, NotifLogAppWidget.class);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] ids = widgetManager.getAppWidgetIds(componentName);

        // With no widget placed there is nothing to refresh, so no listener is made here;
        // onEnabled creates one once a widget is added.
        if(ids == null || ids.length == 0) return;

        // If there have been widgets installed but there isn't any dataListener for some reason
        if(dataListener == null) {
            dataListener = new DataListener(context, NotifBucket.HISTORY);
            dataListener.register();
        }
    }

    /**
     * Shared by every instance in the process. Both creation paths check for null, so repeated
     * calls do not register a second listener, and onDisabled clears it so a later enable can
     * register again.
     */
    private static DataListener dataListener = null;

    /**
     * Called when the app widget is enabled (i.e on first usage, or when we come back from a disabled state
     */
    @Override
    public void onEnabled(Context context) {
        if(dataListener == null) {
            dataListener = new DataListener(context, NotifBucket.HISTORY);
            dataListener.register();
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Unregistering stops bus events from refreshing widgets once the last instance is gone.
        if(dataListener != null) {
            dataListener.unregister();
            dataListener = null;
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // A minimum height under 100 selects the compact layout: for example, 80 sets fullLayout
        // false and 120 sets it true.
        if(minHeight < 100) {
            fullLayout = false;
        } else {
            fullLayout = true;
        }

        appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context, appWidgetId, fullLayout));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(clickAction)) {

            // The click event that notified us was for a single notif,
            // retrieve the ID of said notif, and then send the content intent
            long id = intent.getLongExtra(notifIdExtra, -1);
            NotifManager notifManager = NotifManager.getInstance(context);

            NotifModel target = null;
            // Searches the history bucket first and then the queued pairs, the same two lists the
            // factory shows. A missing extra makes -1 the id searched for.
            for (NotifModel notif : notifManager.getNotifs(NotifBucket.HISTORY)) {
                if(notif.getId() == id) {
                    target = notif;
                    break;
                }
            }

            if(target == null) {
                for (Pair<NotifModel, NotifBucket> pair : notifManager.getQueuedPairs()) {
                    if(pair.first.getId() == id) {
                        target = pair.first;
                        break;
                    }
                }
            }

            if(target == null) return; // Unknown notif, ignore the event

            // If the sending app has cancelled its content intent, send throws and the tap is only
            // logged.
            PendingIntent contentIntent = NotificationCache.getInstance(context).getContentIntent(target);
            if(contentIntent != null) {
                try {
                    contentIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(context, R.string.widget_notif_clicked_no_action_associated, Toast.LENGTH_SHORT).show();
            }

        }
        // The base class still needs every intent, because it dispatches the standard widget
        // broadcasts to onUpdate, onEnabled, onDisabled and onAppWidgetOptionsChanged.
        super.onReceive(context, intent);
    }

    /**
     * The list is bound to the HISTORY bucket through the service intent, and empty_view is shown
     * whenever the adapter has no rows.
     */
    private RemoteViews buildRemoteViews (Context context, int appWidgetId, boolean full) {

        NotifBucket defShowType = NotifBucket.HISTORY;
        Intent serviceIntent = NotifLogAppWidgetService.createIntent(context, defShowType, appWidgetId);

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout);
        views.setRemoteAdapter(appWidgetId, R.id.weather_list, serviceIntent);
        views.setEmptyView(R.id.weather_list, R.id.empty_view);

        Intent clickIntent = new Intent(context, NotifLogAppWidget.class);
        clickIntent.setAction(clickAction);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // PendingIntent matching ignores extras but not data. Encoding the whole intent, widget id
        // included, as its data URI keeps each widget's click template distinct, so
        // FLAG_UPDATE_CURRENT does not overwrite one widget's template with another's.
        clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));

        // Serves as a template: each row's fill-in intent adds notifIdExtra before the broadcast
        // goes out.
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.weather_list, clickPendingIntent);

        views.setOnClickPendingIntent(R.id.title, PendingIntent.getActivity(context, 0, new Intent(context, NLMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.fab, PendingIntent.getActivity(context, 0, new Intent(context, NLMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));

        return views;
    }

    static class DataListener {
        public DataListener (Context context, NotifBucket sourceType) {
            this.context = context;
            this.sourceType = sourceType;
            widgetManager = AppWidgetManager.getInstance(context);
            componentName = new ComponentName(context, NotifLogAppWidget.class);
        }

        AppWidgetManager widgetManager;
        ComponentName componentName;
        Context context;
        NotifBucket sourceType;

        public void register() {
            EventBus.getInstance().register(this);
            refreshWidgets();
        }

        public void unregister() {
            EventBus.getInstance().unregister(this);
        }

        /**
         * Widget ids are looked up on every call, so widgets added after registration also
         * refresh. The host then calls onDataSetChanged on each list factory.
         */
        private void refreshWidgets() {
            int[] ids = widgetManager.getAppWidgetIds(componentName);
            widgetManager.notifyAppWidgetViewDataChanged(ids, R.id.weather_list);
        }

        @Subscribe
        public void onBNotifDataChangedEvent(NotifManager.NotifChangeEvent data) {
            // Only a change in the bucket this listener watches triggers a reload.
            if(data.bucket == this.sourceType) {
                refreshWidgets();
            }
        }

        @Subscribe
        public void onBNotifNotifPinChangedEvent(NotifManager.PairEvent data) {
            // Queued pairs head every list, so pair and shift events refresh whatever the bucket.
            refreshWidgets();
        }

        @Subscribe
        public void onBNotifDataMovedEvent(NotifManager.MoveEvent data) {
            if(data.bucket == this.sourceType) {
                refreshWidgets();
            }
        }

        @Subscribe
        public void onBNotifPinMovedEvent(NotifManager.ShiftEvent data) {
            refreshWidgets();
        }

        @Subscribe
        public void onFloatieSizeChanged(Settings2.FloatieSizeChanged data) {
            refreshWidgets();
        }

    }

}
