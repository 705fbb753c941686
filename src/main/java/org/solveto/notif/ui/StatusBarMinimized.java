/*
 * Puts a thin strip in its own system overlay window at the top or bottom of the screen. show
 * builds window params from Settings2, positions the strip and adds it to the WindowManager, and
 * hide removes it; setVisible toggles it in place. While attached, it listens on the app EventBus
 * for preference changes and pushes new size, position or colour into the live window. The shared
 * params object is created in show and used by every later update.
 */
package org.solveto.notif.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.squareup.otto.Subscribe;

import org.solveto.lib.spam.manager.bus.EventBus;
import org.solveto.notif.manager.Settings2;
import org.solveto.notif.util.NotifUtils;

/**
 * The thin strip window over the status bar. It takes size, position and colour from Settings2,
 * the same way as StatusBarSlider's minimized layout, and hands every touch to its listener.
 */
public class StatusBarMinimized extends View {

    public interface TouchInterceptListener {
        void onInterceptTouch(MotionEvent event);
    }

    Settings2 prefs;
    WindowManager windowManager;
    /**
     * Built in show and then reused by setVisible, applyPosition and the preference handler.
     */
    WindowManager.LayoutParams params;
    TouchInterceptListener listener;
    /**
     * True from a completed addView in show until removeView in hide, which keeps both calls from
     * adding or removing the window twice.
     */
    boolean shown = false;

    /**
     * Registered on the bus only while the view is attached to a window.
     */
    PrefsEventHandler prefsEventHandler = new PrefsEventHandler();

    public StatusBarMinimized(Context context) {
        this(context, null);
    }

    public StatusBarMinimized(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatusBarMinimized(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        prefs = Settings2.getInstance(context);
    }

    public void setListener(TouchInterceptListener listener) {
        this.listener = listener;
    }

    /**
     * Each show builds fresh params from the current preferences, so size and place changes made
     * while hidden take effect on the next show.
     */
    public void show() {
        if (!shown) {
            // The flags keep the strip from taking focus and let touches outside its bounds pass
            // to the windows behind it.
            params = new WindowManager.LayoutParams(prefs.getFloatieMinWidth(), prefs.getFloatieMinHeight(),
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    PixelFormat.TRANSLUCENT);
            // From API 26 on, app overlays must use TYPE_APPLICATION_OVERLAY, so the older type is
            // kept only for earlier releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            params.x = 0;
            applyPosition();
            setBackgroundColor(prefs.getFloatieMinBkgColor());
            setVisibility(VISIBLE);
            // addView attaches the view, which fires onAttachedToWindow and registers the handler;
            // shown is set only after addView returns.
            windowManager.addView(this, params);
            shown = true;
        }
    }

    public void hide() {
        if (shown) {
            // removeView detaches the view, which unregisters the preference handler through
            // onDetachedFromWindow.
            windowManager.removeView(this);
            shown = false;
        }
    }

    /**
     * Shows or hides the strip; the window stays attached either way. While hidden it takes no new
     * touches, so they reach the full window under it.
     */
    public void setVisible(boolean visible) {
        // Visibility controls only what is drawn; the flag below controls whether the window
        // accepts touches.
        setVisibility(visible ? VISIBLE : INVISIBLE);
        // updateViewLayout works only on a window that was added, hence the shown check.
        if (shown) {
            if (visible) {
                params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            } else {
                params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            }
            windowManager.updateViewLayout(this, params);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (listener != null) {
            listener.onInterceptTouch(event);
        }
        // Returns true for every event, so the strip consumes the whole gesture even when no
        // listener is set.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pairs with the unregister in onDetachedFromWindow, so the handler runs only while the
        // window exists and params has been built.
        EventBus.getInstance().register(prefsEventHandler);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getInstance().unregister(prefsEventHandler);
    }

    /**
     * Same mapping as StatusBarSlider: position 1 is centered, 2 is right, others left; the strip
     * sits under the status bar on API 26+, or on the bottom edge when sliding from the bottom.
     */
    void applyPosition() {
        // Reads params.height, so params must already exist with a current height before this is
        // called.
        switch (prefs.getFloatieMinPosition()) {
            case 1:
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case 2:
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            default:
                params.gravity = Gravity.TOP | Gravity.LEFT;
        }
        if (prefs.getFloatieDragFromDirection() == 1) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            // Example: a 1920 px tall display and a 24 px strip give y = 1896, which puts the
            // strip flush with the bottom edge.
            params.y = metrics.heightPixels - params.height;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.y = NotifUtils.statusBarHeight(getContext());
        } else {
            params.y = 0;
        }
    }

    /**
     * Applies pref changes to the attached strip.
     */
    class PrefsEventHandler {

        @Subscribe
        public void onPrefChangedEvent(Settings2.PrefChangedEvent event) {
            switch (event.key) {
                // Colour is a property of the view, not of the window, so this case returns
                // without a layout update.
                case "floatie_min_bkg_color":
                    setBackgroundColor(prefs.getFloatieMinBkgColor());
                    return;
                case "floatie_min_width":
                    params.width = prefs.getFloatieMinWidth();
                    break;
                // A height change re-runs applyPosition because the bottom-edge y is computed from
                // params.height.
                case "floatie_min_height":
                    params.height = prefs.getFloatieMinHeight();
                    applyPosition();
                    break;
                case "floatie_min_position":
                case "floatie_slide_from_direction":
                    applyPosition();
                    break;
                // Other keys change nothing here and skip the window update.
                default:
                    return;
            }
            if (shown) {
                windowManager.updateViewLayout(StatusBarMinimized.this, params);
            }
        }
    }
}
