/*
 * Couples the small always-visible bar window with the slider window. A touch-down on the bar
 * hides the bar and maximizes the slider, and every touch on the bar is passed into the slider.
 * When the slider reports a settled state, the bar becomes visible again and the slider is
 * minimized; the constructor registers this object as listener on both views.
 */
package org.solveto.notif.ui;

import android.view.MotionEvent;
import android.view.WindowManager;

public class StatusBarController implements StatusBarMinimized.TouchInterceptListener, StatusBarSlider.StatusBarSliderListener {

    WindowManager windowManager;
    StatusBarMinimized statusBarView;
    StatusBarSlider slider;

    public StatusBarController(WindowManager windowManager, StatusBarMinimized statusBarView, StatusBarSlider slider) {
        this.windowManager = windowManager;
        this.statusBarView = statusBarView;
        this.slider = slider;

        statusBarView.setListener(this);
        slider.setListener(this);
    }

    public void showWindows() {
        slider.showMinimized();
        statusBarView.show();
    }

    public void hideWindows() {
        slider.hide();
        statusBarView.hide();

    }

    public void onIdle() {

    }

    @Override
    public void onInterceptTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                statusBarView.setVisible(false);
                slider.showMaximized();
                break;
        }

        // Forwarded for every action, not only down, so a gesture begun on the bar goes on to
        // drive the slider's sheet.
        slider.dispatchTouchEvent(event);
    }

    @Override
    public void onStateSettled(StatusBarSlider statusBarSlider) {
        statusBarView.setVisible(true);
        slider.minimize();
    }
}
