package org.solveto.notiflog.ui;

import android.content.Context;
import android.support.v4.graphics.ColorUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.utils.Util;

import org.solveto.notif.ui.view.NotifView;
import org.solveto.notiflog.NotifLogAds;
import org.solveto.notiflog.R;
import org.solveto.notiflog.service.NLStatusBarWindowService;

/**
 * Holds at most one ad view per callback instance. Every lifecycle method below checks it for
 * null, so it does nothing when ads are disabled or after onDestroy.
 */
public class NotifViewCallback implements NotifView.ViewLifecycleListener {

    AdView adView;

    @Override
    public void onInflated(final Context context, final NotifView notifView) {
        NotifLogAds notifLogAds = NotifLogAds.getInstance();
        if (notifLogAds.isEnabled()) {
            // onInit can run again while an earlier ad is still held. The old one is removed from
            // the view and passed to destroy(), and the field is cleared before a new one is
            // loaded, so two are never held. Any exception from destroy() is ignored so that init
            // still goes ahead.
            if (adView != null) {
                notifLogAds.removeAd(notifView, adView);
                try {
                    adView.destroy();
                } catch (Exception e) {
                }
                adView = null;
            }
            int bkgColor = notifView.settings.getScreenBkgColor();
            double luminance = ColorUtils.calculateLuminance(bkgColor);
            final String adId;
            // Picks the ad id from the screen background brightness. For example, white (luminance
            // 1.0) gets the light id and black (0.0) gets the dark id. A luminance of exactly 0.5
            // gets the dark id.
            if (luminance > 0.5) {
                adId = context.getString(R.string.banner_ad_id_main_activity_light_theme);
            } else {
                adId = context.getString(R.string.banner_ad_id_main_activity_dark_theme);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            Log.d("Ads", "onInit: init ad");
            adView = notifLogAds.loadAd(context, notifView, params, adId);
        }
    }

    @Override
    public void onAttached(Context context, NotifView notifView) {
        // CrashManager.register is called only while the status bar window service reports running, with a fresh
        // listener on every resume.
        if (NLStatusBarWindowService.isRunning()) {
            CrashManager.register(context,
                    Util.getAppIdentifier(context),
                    new HockeyCrashManagerListener());
        }
        if (adView != null) {
            Log.d("Ads", "onResume: resume ad");
            adView.resume();
        }
    }

    @Override
    public void onDetached(Context context, NotifView notifView) {
        if (adView != null) {
            Log.d("Ads", "onPause: pause ad");
            adView.pause();
        }
    }

    @Override
    public void onStarted(Context context, NotifView notifView) {
        if (adView != null) {
            Log.d("Ads", "onDestroy: destroy ad");
            NotifLogAds notifLogAds = NotifLogAds.getInstance();
            // removeAd runs before destroy(). The field is then cleared so later onPause, onResume,
            // onMin and onMax calls skip it.
            notifLogAds.removeAd(notifView, adView);
            adView.destroy();
            adView = null;
        }
    }

    @Override
    public void onStopped(Context context, NotifView notifView) {
        if (adView != null) {
            Log.d("Ads", "onMin: pause ad");
            adView.pause();
        }
    }

    @Override
    public void onDestroyed(Context context, NotifView notifView) {
        if (adView != null) {
            Log.d("Ads", "onMax: resume ad");
            adView.resume();
        }
    }

    /**
     * shouldAutoUploadCrashes() always returns true.
     */
    private static class HockeyCrashManagerListener extends CrashManagerListener {
        @Override
        public boolean shouldAutoUploadCrashes() {
            return true;
        }
    }
}
