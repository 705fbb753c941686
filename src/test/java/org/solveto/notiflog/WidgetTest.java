/*
 * Robolectric tests of the home-screen widget. Setup installs a sender package and starts the
 * notification listener. It posts two notifications, the first with a content intent, then removes
 * the first from the history bucket and places the widget. Helpers reach into private fields by
 * reflection. widgetViews reads the views last pushed to the shadow manager, and actions filters
 * their action list by class name. factory binds the list service from the widget's adapter
 * intent, and clickRow replays a row tap through the click template. The refresh tests replace
 * AppWidgetManager's service with a proxy that records notifyAppWidgetViewDataChanged calls.
 */
package org.solveto.notiflog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.solveto.lib.spam.model.NotifModel;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notiflog.service.NotifLogNotifService;

/**
 * The home-screen widget under Robolectric's AppWidgetManager. Robolectric does not run the
 * host's list adapter, so the tests do what the launcher does: bind the widget's
 * RemoteViewsService from the widget's own intent, and send the row's fill-in through the
 * widget's click template.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * The running notification listener; listenerServiceReRegistersRefreshAfterRestart replaces it
     * with one from a restarted process.
     */
    NotifLogNotifService listener;
    ShadowAppWidgetManager widgets;
    int widgetId;
    /**
     * The first notification's content intent; rowClickFiresContentIntent expects this class to be
     * started.
     */
    Intent opened = new Intent(Intent.ACTION_VIEW).setClassName("com.example.sender", "com.example.sender.Opened");

    /** Two notifications recorded, the first one swiped away (pinned), then the widget placed. */
    @Before
    public void placeWidgetAfterTwoNotifications() throws Exception {
        TestApp.restart();
        installSender();
        listener = TestApp.startListener();
        // Post times of now+1 and now+2 make the second notification the newer one.
        long now = System.currentTimeMillis();
        TestApp.post(listener, TestApp.sbn("com.example.sender", 1, null, TestApp.builder("First", "First text")
                .setContentIntent(PendingIntent.getActivity(TestApp.app(), 0, opened, PendingIntent.FLAG_IMMUTABLE))
                .setWhen(now + 1).build(), now + 1));
        // This notification is built without a content intent;
        // rowClickWithoutContentIntentShowsToast expects a tap on its row to show a toast and
        // start nothing.
        TestApp.post(listener, TestApp.sbn("com.example.sender", 2, "Second", "Second text", now + 2));
        NotifManager manager = NotifManager.getInstance(TestApp.app());
        NotifModel first = find(manager.getNotifs(NotifManager.NotifBucket.HISTORY), 1);
        // After this removal the first notification is expected as row 0 with its pinned label
        // showing.
        manager.removeNotif(first, NotifManager.NotifBucket.HISTORY, null);
        TestApp.settle();

        widgets = shadowOf(AppWidgetManager.getInstance(TestApp.app()));
        // The widget is created only after both notifications exist, so its first update already
        // covers them.
        widgetId = widgets.createWidget(NotifLogAppWidget.class, R.layout.appwidget_layout);
        TestApp.settle();
    }

    /** The app the test notifications come from, installed so the rows can inflate their views. */
    private static void installSender() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.sender";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Its resources are read from this app's package.
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = TestApp.app().getApplicationInfo().sourceDir;
        info.applicationInfo.setCodePath(info.applicationInfo.sourceDir);
        shadowOf(TestApp.app().getPackageManager()).installPackage(info);
    }

    private static NotifModel find(List<NotifModel> models, int notifId) {
        for (NotifModel m : models) {
            // The first model with a matching notificationId is returned. If none matches, the
            // AssertionError makes setup fail with the missing id.
            if (m.getNotif().notificationId == notifId) return m;
        }
        throw new AssertionError("no notification " + notifId);
    }

    private RemoteViews widgetViews() {
        // The shadow's private widgetInfos map is keyed by widget id, and lastRemoteViews holds
        // the latest views the provider pushed for it.
        Object info = ((Map<?, ?>) ReflectionHelpers.getField(widgets, "widgetInfos")).get(widgetId);
        return (RemoteViews) ReflectionHelpers.getField(info, "lastRemoteViews");
    }

    /** The remote views actions of the given kind ("SetOnClickResponse", ...), in order. */
    private static List<Object> actions(RemoteViews views, String kind) {
        List<Object> found = new ArrayList<>();
        // The private mActions list is matched by simple class name, so the hidden action classes
        // never have to be named as types.
        for (Object action : (List<?>) ReflectionHelpers.getField(views, "mActions")) {
            if (action.getClass().getSimpleName().equals(kind)) found.add(action);
        }
        return found;
    }

    /** Binds the widget's list service with the intent the widget carries, as the host does. */
    private RemoteViewsService.RemoteViewsFactory factory() {
        // The first SetRemoteViewsAdapterIntent action holds the intent the provider set for the
        // list. That same intent builds the service and is passed to onGetViewFactory, and
        // onCreate must run before getCount or getViewAt.
        Intent intent = (Intent) ReflectionHelpers.getField(actions(widgetViews(), "SetRemoteViewsAdapterIntent").get(0), "mIntent");
        RemoteViewsService service = Robolectric.buildService(NotifLogAppWidgetService.class, intent).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
        factory.onCreate();
        return factory;
    }

    private View row(RemoteViewsService.RemoteViewsFactory factory, int position) {
        // apply inflates the row's RemoteViews into real views under a throwaway FrameLayout
        // parent, so their text and visibility can be read.
        return factory.getViewAt(position).apply(TestApp.app(), new FrameLayout(TestApp.app()));
    }

    /** A tap on a row: the row's fill-in intent sent through the widget's click template. */
    private void clickRow(RemoteViewsService.RemoteViewsFactory factory, int position) throws Exception {
        // The row carries only a fill-in intent in its SetOnClickResponse, and the widget carries
        // the PendingIntent template. send merges the fill-in into the template, as a host does on
        // a tap.
        Object response = ReflectionHelpers.getField(actions(factory.getViewAt(position), "SetOnClickResponse").get(0), "mResponse");
        Intent fillIn = (Intent) ReflectionHelpers.getField(response, "mFillIntent");
        PendingIntent template = (PendingIntent) ReflectionHelpers.getField(actions(widgetViews(), "SetPendingIntentTemplate").get(0), "mPendingIntentTemplate");
        template.send(TestApp.app(), 0, fillIn);
        TestApp.settle();
    }

    @Test
    public void widgetShowsPinnedThenHistoryRows() {
        RemoteViewsService.RemoteViewsFactory factory = factory();

        // There are exactly two rows: the pinned First at 0, and the history Second at 1, with its
        // pinned label GONE.
        assertEquals(2, factory.getCount());
        View pinned = row(factory, 0);
        assertTrue(TestApp.text(pinned).contains("First"));
        assertEquals(View.VISIBLE, pinned.findViewById(R.id.pinned_label).getVisibility());
        View history = row(factory, 1);
        assertTrue(TestApp.text(history).contains("Second"));
        assertEquals(View.GONE, history.findViewById(R.id.pinned_label).getVisibility());
    }

    @Test
    public void titleAndFabOpenMainScreen() {
        // Every click response on the widget must open NLMainActivity, and the count check below
        // fixes them at exactly two.
        for (Object action : actions(widgetViews(), "SetOnClickResponse")) {
            PendingIntent pi = (PendingIntent) ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mPendingIntent");
            assertEquals(NLMainActivity.class.getName(), shadowOf(pi).getSavedIntent().getComponent().getClassName());
        }
        assertEquals(2, actions(widgetViews(), "SetOnClickResponse").size());
    }

    @Test
    public void thirdNotificationRefreshesWidget() {
        RemoteViewsService.RemoteViewsFactory factory = factory();
        // Recording starts after the factory is bound, so only calls caused by the following post
        // are captured.
        List<Object[]> refreshes = recordDataChanged();

        TestApp.post(listener, TestApp.sbn("com.example.sender", 3, "Third", "Third text", System.currentTimeMillis() + 3));

        assertFalse(refreshes.isEmpty());
        Object[] last = refreshes.get(refreshes.size() - 1);
        // The recorded arguments are the package, the ids and the view id. The last call must
        // target exactly this widget and its list view.
        assertArrayEquals(new int[]{widgetId}, (int[]) last[1]);
        assertEquals(R.id.weather_list, last[2]);
        // The factory is not reloaded automatically here, so onDataSetChanged is called by hand as
        // a host would. Afterwards there are 3 rows, with the new notification at 1, after the
        // pinned row.
        factory.onDataSetChanged();
        assertEquals(3, factory.getCount());
        assertTrue(TestApp.text(row(factory, 1)).contains("Third"));
    }

    @Test
    public void listenerServiceReRegistersRefreshAfterRestart() throws Exception {
        // A new process: the widget is still placed, the provider's static listener is gone, and
        // the notification listener service is created again.
        TestApp.restart();
        listener = TestApp.startListener();
        List<Object[]> refreshes = recordDataChanged();

        TestApp.post(listener, TestApp.sbn("com.example.sender", 3, "Third", "Third text", System.currentTimeMillis() + 3));

        // The provider's static dataListener must be set again by the new listener service alone,
        // since the widget was not recreated.
        assertNotNull(ReflectionHelpers.getStaticField(NotifLogAppWidget.class, "dataListener"));
        assertFalse(refreshes.isEmpty());
    }

    @Test
    public void rowClickFiresContentIntent() throws Exception {
        // Row 0 is the pinned First notification, whose content intent is the opened intent.
        clickRow(factory(), 0);

        Intent started = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals("com.example.sender.Opened", started.getComponent().getClassName());
    }

    @Test
    public void rowClickWithoutContentIntentShowsToast() throws Exception {
        // Row 1 is the Second notification, which has no content intent.
        clickRow(factory(), 1);

        assertNull(shadowOf(TestApp.app()).getNextStartedActivity());
        assertEquals(TestApp.app().getString(R.string.widget_notif_clicked_no_action_associated), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Robolectric's AppWidgetManager has no widget service behind it, so notifyAppWidgetViewDataChanged
     * would go nowhere; a stand-in service records the calls (package, ids, view id).
     */
    private List<Object[]> recordDataChanged() {
        List<Object[]> calls = new ArrayList<>();
        try {
            Class<?> service = Class.forName("com.android.internal.appwidget.IAppWidgetService");
            // The proxy answers every method of the interface. It records only the data-changed
            // arguments, returns false, 0 or 0L for primitive return types (where null would fail
            // unboxing), and null for all others.
            Object recorder = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
                if (method.getName().equals("notifyAppWidgetViewDataChanged")) calls.add(args);
                Class<?> r = method.getReturnType();
                if (r == boolean.class) return false;
                if (r == int.class) return 0;
                if (r == long.class) return 0L;
                return null;
            });
            // The private mService field of the manager instance for this application context is
            // swapped for the proxy.
            java.lang.reflect.Field f = AppWidgetManager.class.getDeclaredField("mService");
            f.setAccessible(true);
            f.set(AppWidgetManager.getInstance(TestApp.app()), recorder);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return calls;
    }
}
