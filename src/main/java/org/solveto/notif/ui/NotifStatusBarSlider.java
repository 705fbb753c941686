/*
 * Specialises the overlay slider to host a notification list view. After inflation it looks up a
 * toolbar and the list view by ids the subclass supplies, marks the list as shown in the status
 * bar and registers itself as the list's callback receiver. Window attach and detach start and
 * stop the list, and the slider's shown and hidden hooks resume or pause it and its observing.
 * Each list callback collapses the sheet behaviour for the current slide direction, whose
 * collapsed callback in the base class then reports the settled state to the listener.
 */
package org.solveto.notif.ui;

import android.content.Context;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import org.solveto.notif.manager.NotifManager;
import org.solveto.notif.ui.view.NotifView;

public abstract class NotifStatusBarSlider extends StatusBarSlider implements NotifView.ViewCallbacks {

    protected Toolbar toolbar;
    protected NotifView notifView;

    public NotifStatusBarSlider(Context context) {
        this(context, null);
    }

    public NotifStatusBarSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NotifStatusBarSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void setUpViews() {
        // Runs from the base class's onFinishInflate, so the ids from getToolbarId and
        // getNotifViewId must name views in the inflated layout; notifView is used by every other
        // method here.
        toolbar = (Toolbar) findViewById(getToolbarId());
        notifView = (NotifView) findViewById(getNotifViewId());
        notifView.setShownInStatusBar(true);
        notifView.setObserver(this);
    }

    protected abstract int getToolbarId();

    protected abstract int getNotifViewId();



    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The order mirrors onDetachedFromWindow, which calls onDetached before stop.
        notifView.start();
        notifView.onAttached();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        notifView.onDetached();
        notifView.stop();
    }

    @Override
    protected void onShown(ShownState cameFrom) {
        // The Handler is bound to the calling thread's looper, and the posted check runs only
        // after this method returns, so it always follows resume and resumeObserving below.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        notifView.checkNotifAccess();
                    }
                }, 100);
        notifView.resume();
        notifView.resumeObserving();
    }

    @Override
    protected void onHidden(ShownState cameFrom) {
        // A prior state of NOT_SHOWN comes from the first minimized show, before onShown has ever
        // run, so pause is skipped; observing is paused in every case.
        if (cameFrom != ShownState.NOT_SHOWN) {
            notifView.pause();
        }
        notifView.pauseObserving();
    }

    /**
     * Forwards the bucket to the list view; valid only after setUpViews, since notifView is
     * assigned there.
     */
    public void setNotifShowType(NotifManager.NotifBucket showType) {
        notifView.setShowType(showType);
    }

    @Override
    public void onItemTapped() {
        // Collapsing the sheet for the active direction fires the base class's collapsed callback,
        // which cancels the minimize timer and calls onStateSettled on the listener.
        switch (slideFromDirection) {
            case TOP:
                topBehavior.setState(TopSheetBehavior.STATE_COLLAPSED);
                break;
            case BOTTOM:
                bottomBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
        }
    }

    @Override
    public void onActivityLaunched() {
        // Same collapse as onItemTapped; this and the three callbacks below differ only in which
        // list event triggers it.
        switch (slideFromDirection) {
            case TOP:
                topBehavior.setState(TopSheetBehavior.STATE_COLLAPSED);
                break;
            case BOTTOM:
                bottomBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
        }
    }

    @Override
    public void onNotifUpdated() {
        switch (slideFromDirection) {
            case TOP:
                topBehavior.setState(TopSheetBehavior.STATE_COLLAPSED);
                break;
            case BOTTOM:
                bottomBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
        }
    }

    @Override
    public void onDataRefreshed() {
        switch (slideFromDirection) {
            case TOP:
                topBehavior.setState(TopSheetBehavior.STATE_COLLAPSED);
                break;
            case BOTTOM:
                bottomBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
        }
    }

    @Override
    public void onAccessRequested() {
        switch (slideFromDirection) {
            case TOP:
                topBehavior.setState(TopSheetBehavior.STATE_COLLAPSED);
                break;
            case BOTTOM:
                bottomBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
        }
    }

}
