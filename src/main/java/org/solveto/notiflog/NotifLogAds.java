/*
 * Holds a single shared instance that adds a new AdView to a NotifView and later removes it. The
 * caller keeps the returned AdView and hands it back to removeAd.
 */
package org.solveto.notiflog;

import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.solveto.notif.ui.view.NotifView;

/**
 * Puts the banner ad view at the bottom of a NotifView and takes it out again.
 */
public class NotifLogAds {

    private static NotifLogAds instance;

    /**
     * The instance is created on the first call and returned on every later call.
     */
    public static NotifLogAds getInstance() {
        if (instance == null) {
            instance = new NotifLogAds();
        }
        return instance;
    }

    public boolean isEnabled() {
        return true;
    }

    public AdView loadAd(Context context, NotifView notifView, LinearLayout.LayoutParams params, String adUnitId) {
        AdView adView = new AdView(context);
        // The view is added with the caller's layout params; the returned reference is what
        // removeAd needs.
        notifView.addView(adView, params);
        return adView;
    }

    public void removeAd(NotifView notifView, AdView adView) {
        notifView.removeView(adView);
    }
}
