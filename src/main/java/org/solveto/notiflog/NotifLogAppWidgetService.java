/*
 * Hands each widget's list a StackRemoteViewsFactory. createIntent stores the bucket as an ordinal
 * together with the widget id, and the host passes that intent to onGetViewFactory, where the
 * factory reads both extras back using the application context.
 */
package org.solveto.notiflog;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import org.solveto.notif.manager.NotifManager.NotifBucket;

public class NotifLogAppWidgetService extends RemoteViewsService {

    public static Intent createIntent(Context context, NotifBucket showType, int appWidgetId) {
        Intent intent = new Intent(context, NotifLogAppWidgetService.class);
        intent.putExtra(NotifLogAppWidget.showTypeExtra, showType.ordinal());
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return intent;
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
