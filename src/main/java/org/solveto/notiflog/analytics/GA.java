/*
 * Sends screen views and events to Google Analytics through one Tracker built from the R.xml.ga
 * configuration. getInstance keeps a single instance bound to the application context, so the
 * tracker is created once. trackActivity and trackEvent pass their work on to trackScreen and
 * trackEventWithLabel.
 */
package org.solveto.notiflog.analytics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.solveto.notiflog.R;

public class GA implements IGA {

    private Context appContext;
    private Tracker tracker;

    private static GA instance;
    public static GA getInstance(Context context) {
        if(instance == null) {
            // Keeping the application context means the singleton holds no activity.
            instance = new GA(context.getApplicationContext());
        }
        return instance;
    }

    public GA(Context appContext) {
        this.appContext = appContext;
        initTracker();
    }

    public void initTracker() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);
        tracker = analytics.newTracker(R.xml.ga);
    }

    public void trackActivity(Activity activity) {
        // The fully qualified activity class name becomes the screen name.
        String className = activity.getComponentName().getClassName();
        trackScreen(className);
    }

    public void trackScreen(String screenName) {
        HitBuilders.ScreenViewBuilder screenView = new HitBuilders.ScreenViewBuilder();
        // The screen name is set on the tracker itself, so it stays on later hits until it is
        // changed.
        tracker.setScreenName(screenName);
        tracker.send(screenView.build());
    }

    public void trackEvent (String category, String action) {
        this.trackEventWithLabel(category,action,null);
    }

    public void trackEventWithLabel (String category, String action, String label) {

        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();

        // Null or empty fields are left unset, so trackEvent, which passes a null label, sends no
        // label.
        if(!TextUtils.isEmpty(category)) {
            event.setCategory(category);
        }

        if(!TextUtils.isEmpty(action)) {
            event.setAction(action);
        }

        if(!TextUtils.isEmpty(label)) {
            event.setLabel(label);
        }

        tracker.send(event.build());
    }

}
