/*
 * Hosts a sheet inside an overlay window that switches between a small minimized window and a
 * full-screen maximized one, with a top or bottom sheet behaviour chosen from preferences.
 * showMinimized, showMaximized, minimize and hide move shownState between NOT_SHOWN,
 * SHOWN_MINIMIZED and SHOWN_MAXIMIZED, while fadeIn and fadeOut animate each switch and swap the
 * window layout params; subclasses learn of switches through onShown and onHidden with the prior
 * state. A sheet collapse or hide, a handle tap, or a release over a collapsed sheet reports
 * onStateSettled to the listener, and a 2500 ms timer forces the minimized layout if nothing else
 * does. While attached, preference events from the event bus update colour, direction, gravity and
 * size live.
 */
package org.solveto.notif.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import com.squareup.otto.Subscribe;
import org.solveto.lib.spam.manager.bus.EventBus;
import org.solveto.notif.R;
import org.solveto.notif.manager.Settings2;
import org.solveto.notif.util.AnimationHelper;
import org.solveto.notif.util.NotifUtils;

public abstract class StatusBarSlider extends CoordinatorLayout {

    protected Settings2 prefs;
    WindowManager windowManager;
    /**
     * minimizedParams use the preferred min size and stay unfocusable; maximizedParams fill the
     * screen and watch outside touches. Both are built in onFinishInflate, and
     * setSlideFromDirection recomputes their y.
     */
    WindowManager.LayoutParams minimizedParams;
    WindowManager.LayoutParams maximizedParams;

    /**
     * Cached from preferences; minHeight also sets how far fadeIn shifts the view before sliding
     * it back.
     */
    int minWidth;
    int minHeight;

    /**
     * Resource ids read from XML attributes, left at -1 when an attribute is absent.
     */
    int sliderId;
    int contentId;
    int dragHandleId;
    protected View content;
    protected View dragHandle;

    /**
     * Both behaviours exist at once, but setSlideFromDirection attaches only the one matching
     * slideFromDirection to the slider view's layout params.
     */
    protected TopSheetBehavior topBehavior;
    protected BottomSheetBehavior bottomBehavior;

    /**
     * NOT_SHOWN means the view is not added to the window manager; the other two say which params
     * it uses.
     */
    ShownState shownState = ShownState.NOT_SHOWN;
    protected SlideDirection slideFromDirection;
    StatusBarSliderListener listener;

    /**
     * Non-null while an animation runs; each fade starts only when its own field is null, so
     * repeated calls don't stack animators.
     */
    ViewPropertyAnimator fadeOutAnimator;
    ViewPropertyAnimator fadeInAnimator;

    /**
     * Registered on the event bus only between window attach and detach.
     */
    PrefsEventHandler prefsEventHandler = new PrefsEventHandler();

    /**
     * Bound to the constructing thread's looper; runs the minimize fallback.
     */
    Handler handler = new Handler();
    /**
     * Fallback that forces the minimized layout 2500 ms after scheduleMinimize, unless a sheet
     * callback, a touch, fadeIn or hide cancels it first. The prior state is read before it is
     * overwritten so onHidden learns where it came from.
     */
    Runnable ensureMinimizedRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("StatusBarFull", "EnsureWindowMinimizedRunnable run");
            ShownState previousState = shownState;
            shownState = ShownState.SHOWN_MINIMIZED;

            // updateViewLayout needs the view to be in a window, so the layout swap is skipped
            // when detached while state, alpha and callbacks still proceed.
            if (isAttachedToWindow()) {
                windowManager.updateViewLayout(StatusBarSlider.this, minimizedParams);
            }
            setAlpha(1f);
            // Drops any running fade-out, since the minimized layout and full alpha are already
            // set here.
            cancelFadeOut();
            onHidden(previousState);
            if (listener != null) {
                listener.onStateSettled(StatusBarSlider.this);
            }
        }
    };

    public StatusBarSlider(Context context) {
        this(context, null);
    }

    public StatusBarSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatusBarSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // defStyleRes is 0, so only the theme and defStyleAttr supply defaults.
        loadAttributes(context, attrs, defStyleAttr, 0);
    }

    protected void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.StatusBarFull, defStyleAttr, defStyleRes);

        // recycle sits in finally so the TypedArray is released even if a lookup throws.
        try {
            // A missing attribute leaves -1, so each of the three ids must be set in XML for
            // onFinishInflate to find its view.
            sliderId = a.getResourceId(R.styleable.StatusBarFull_statusBarFull_sliderId, -1);
            dragHandleId = a.getResourceId(R.styleable.StatusBarFull_statusBarFull_dragHandleId, -1);
            contentId = a.getResourceId(R.styleable.StatusBarFull_statusBarFull_contentId, -1);
        } finally {
            a.recycle();
        }
    }

    /**
     * Called from onFinishInflate after the handle click listener is set but before the window
     * params and slide direction are, so overrides may look up child views but must not rely on
     * those.
     */
    protected abstract void setUpViews();

    /**
     * Called at the end of {@link #onFinishInflate()}.
     */
    protected abstract void setUpSliding();

    /**
     * Receives the state left behind when the view becomes maximized: at the end of fadeIn, or on
     * window attach for a first maximized show.
     */
    protected abstract void onShown(ShownState cameFrom);

    /**
     * Receives the prior state when the view becomes minimized: on window attach for a first
     * minimized show, from fadeOut's end action, or from the fallback timer.
     */
    protected abstract void onHidden(ShownState cameFrom);

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Context context = getContext();
        // Everything below needs the inflated children, which is why it runs here rather than in
        // the constructor.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        prefs = Settings2.getInstance(context);

        minWidth = prefs.getFloatieMinWidth();
        minHeight = prefs.getFloatieMinHeight();

        content = findViewById(contentId);
        dragHandle = findViewById(dragHandleId);
        // The top behaviour comes from the slider view's layout, while the bottom one is built
        // here and copies its peek height and hideable flag.
        topBehavior = TopSheetBehavior.from(findViewById(sliderId));
        bottomBehavior = new BottomSheetBehavior(context, null);
        bottomBehavior.setPeekHeight(topBehavior.getPeekHeight());
        bottomBehavior.setHideable(topBehavior.isHideable());


        // Expanded cancels the fallback timer and resets alpha and y that a fade may have changed;
        // collapsed and hidden cancel it and report the settled state. requestLayout runs after
        // every state change.
        topBehavior.setStateCallback(new TopSheetBehavior.StateCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                switch (newState) {
                    case TopSheetBehavior.STATE_EXPANDED:
                        Log.d("StatusBarFull", "slider expanded");
                        cancelMinimizeTimer();
                        setAlpha(1f);
                        setY(0);
                        break;
                    case TopSheetBehavior.STATE_COLLAPSED:
                        Log.d("StatusBarFull", "slider collapsed");
                        cancelMinimizeTimer();
                        if (listener != null) {
                            listener.onStateSettled(StatusBarSlider.this);
                        }
                        break;
                    case TopSheetBehavior.STATE_HIDDEN:
                        Log.d("StatusBarFull", "slider hidden");
                        cancelMinimizeTimer();
                        if (listener != null) {
                            listener.onStateSettled(StatusBarSlider.this);
                        }
                }
                requestLayout();
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });

        // Mirrors the top callback; it switches on TopSheetBehavior constants, so those must equal
        // BottomSheetBehavior's state values for these cases to match.
        bottomBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                switch (newState) {
                    case TopSheetBehavior.STATE_EXPANDED:
                        Log.d("StatusBarFull", "slider expanded");
                        cancelMinimizeTimer();
                        setAlpha(1f);
                        setY(0);
                        break;
                    case TopSheetBehavior.STATE_COLLAPSED:
                        Log.d("StatusBarFull", "slider collapsed");
                        cancelMinimizeTimer();
                        if (listener != null) {
                            listener.onStateSettled(StatusBarSlider.this);
                        }
                        break;
                    case TopSheetBehavior.STATE_HIDDEN:
                        Log.d("StatusBarFull", "slider hidden");
                        cancelMinimizeTimer();
                        if (listener != null) {
                            listener.onStateSettled(StatusBarSlider.this);
                        }
                }
                requestLayout();
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });

        // A tap on an open sheet collapses it and arms the fallback timer; a tap on an already
        // collapsed sheet settles at once, cancelling the timer and notifying the listener.
        dragHandle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("StatusBarFull", "mDragHandle onClick");
                switch (slideFromDirection) {
                    case TOP:
                        if (topBehavior.getState() != TopSheetBehavior.STATE_COLLAPSED) {
                            topBehavior.setState(TopSheetBehavior.STATE_COLLAPSED);
                            scheduleMinimize();
                            return;
                        }
                        break;
                    case BOTTOM:
                        if (bottomBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                            bottomBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            scheduleMinimize();
                            return;
                        }
                        break;
                    default:
                        throw new IllegalStateException("Unknown slideFromDirection " + slideFromDirection);
                }
                cancelMinimizeTimer();

                if (listener != null) {
                    listener.onStateSettled(StatusBarSlider.this);
                }
            }
        });

        setUpViews();

        // Full-screen overlay that stays focusable and receives ACTION_OUTSIDE for touches beyond
        // it. From API 26 apps may not use the older system window types, so
        // TYPE_APPLICATION_OVERLAY replaces TYPE_SYSTEM_ERROR.
        maximizedParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                .LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams
                        .FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,

                PixelFormat.TRANSLUCENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            maximizedParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        maximizedParams.gravity = Gravity.TOP | Gravity.LEFT;
        maximizedParams.x = 0;
        // From API 26 the window starts below the status bar, using its measured height; earlier
        // it starts at the top edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            maximizedParams.y = NotifUtils.statusBarHeight(getContext());
        } else {
            maximizedParams.y = 0;
        }


        // The minimized window is the preferred min size and unfocusable, so key input stays with
        // the app below, and FLAG_NOT_TOUCH_MODAL lets touches outside its bounds pass through.
        minimizedParams = new WindowManager.LayoutParams(minWidth, minHeight,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            minimizedParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        minimizedParams.gravity = getMinLayoutParamGravity();
        minimizedParams.x = 0;
        // Same status bar offset as the maximized window; setSlideFromDirection overrides it for
        // BOTTOM.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            minimizedParams.y = NotifUtils.statusBarHeight(getContext());
        } else {
            minimizedParams.y = 0;
        }


        int backgroundColor = prefs.getFloatieFullBkgColor();
        content.setBackgroundColor(backgroundColor);

        // Stored as 0 for top and 1 for bottom; any other value throws. The first
        // setSlideFromDirection call always takes effect because slideFromDirection starts null.
        int direction = prefs.getFloatieDragFromDirection();
        switch (direction) {
            case 0: // top
                setSlideFromDirection(SlideDirection.TOP);
                break;
            case 1: // bottom
                setSlideFromDirection(SlideDirection.BOTTOM);
                break;
            default:
                throw new IllegalArgumentException("Unknown slideFromDirection " + direction);
        }

        setUpSliding();
    }

    /**
     * Maps stored position 1 to top-centre, 2 to top-right, and any other value, 0 included, to
     * top-left.
     */
    protected int getMinLayoutParamGravity() {
        int gravity;
        switch (prefs.getFloatieMinPosition()) {
            case 1:
                gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case 2:
                gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            default:
                gravity = Gravity.TOP | Gravity.LEFT;
        }
        return gravity;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d("StatusBarFull", "onAttachedToWindow");
        // Pairs with unregister in onDetachedFromWindow, so preference events reach this view only
        // while it is in a window.
        EventBus.getInstance().register(prefsEventHandler);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d("StatusBarFull", "onDetachedFromWindow");
        EventBus.getInstance().unregister(prefsEventHandler);
        // Both fades are cancelled so neither animator keeps running after the view leaves its
        // window.
        cancelFadeIn();
        cancelFadeOut();
    }

    public void showMinimized() {
        showInState(ShownState.SHOWN_MINIMIZED);
    }

    /**
     * The view is removed only when shown, because removing a view that was never added throws.
     * Resetting the state, and stopping the fallback timer that would set it again, lets the next
     * show add it again.
     */
    public void hide() {
        cancelMinimizeTimer();
        if (shownState != ShownState.NOT_SHOWN) {
            windowManager.removeView(this);
            shownState = ShownState.NOT_SHOWN;
        }
    }

    /**
     * Acts only from NOT_SHOWN: adds the view with the params for the requested state, then fades
     * in or out. onShown or onHidden waits for window attach, so subclasses get it once the view
     * is in a window. A call while already shown, or with NOT_SHOWN as the target, does nothing.
     */
    protected void showInState(ShownState state) {
        if (shownState == ShownState.NOT_SHOWN) {
            WindowManager.LayoutParams params = null;
            switch (state) {
                case SHOWN_MINIMIZED:
                    params = minimizedParams;
                    break;
                case SHOWN_MAXIMIZED:
                    params = maximizedParams;
                    break;
            }

            if (params != null) {
                windowManager.addView(this, params);
                // Always NOT_SHOWN, given the check above; captured so the attach callback can
                // report it.
                final ShownState previousState = shownState;
                shownState = state;

                switch (state) {
                    case SHOWN_MINIMIZED:
                        fadeOut();
                        NotifUtils.runOnWindowAttached(this, new ViewTreeObserver.OnWindowAttachListener() {
                            @Override
                            public void onWindowAttached() {
                                onHidden(previousState);
                            }

                            @Override
                            public void onWindowDetached() {

                            }
                        });
                        break;
                    case SHOWN_MAXIMIZED:
                        fadeIn();
                        NotifUtils.runOnWindowAttached(this, new ViewTreeObserver.OnWindowAttachListener() {
                            @Override
                            public void onWindowAttached() {
                                onShown(previousState);
                            }

                            @Override
                            public void onWindowDetached() {
                            }
                        });
                    default:
                        break;
                }
            }
        }
    }

    /**
     * From NOT_SHOWN adds the window maximized; from minimized only runs fadeIn, which swaps in
     * the maximized params; already maximized does nothing.
     */
    public void showMaximized() {
        Log.d("StatusBarFull", "max - cur " + shownState);
        if (shownState != ShownState.SHOWN_MAXIMIZED) {
            if (shownState == ShownState.NOT_SHOWN) {
                showInState(ShownState.SHOWN_MAXIMIZED);
            } else {
                fadeIn();
            }
        }
    }

    /**
     * Mirror of showMaximized: adds the window minimized from NOT_SHOWN, otherwise runs fadeOut,
     * whose end action swaps in minimizedParams.
     */
    public void minimize() {
        Log.d("StatusBarFull", "min - cur " + shownState);
        if (shownState != ShownState.SHOWN_MINIMIZED) {
            if (shownState == ShownState.NOT_SHOWN) {
                showInState(ShownState.SHOWN_MINIMIZED);
            } else {
                fadeOut();
            }
        }
    }

    /**
     * Sets SHOWN_MINIMIZED at once, before the animation. The first action only arms the fallback
     * timer; the second sets alpha 0, switches to minimizedParams, cancels that timer and calls
     * onHidden with the state from before the fade, so the timer matters only if the second never
     * runs.
     */
    protected void fadeOut() {
        Log.d("StatusBarFull", "fadeOut - cur " + (fadeOutAnimator == null));
        if (fadeOutAnimator == null) {
            final ShownState previousState = shownState;
            // A fade-in still running is cancelled so two animators don't drive the view at once.
            cancelFadeIn();
            shownState = ShownState.SHOWN_MINIMIZED;

            fadeOutAnimator =
                    AnimationHelper.fadeOut(
                            StatusBarSlider.this,
                            0, 200,
                            new AccelerateInterpolator(),
                            new Runnable() {
                                @Override
                                public void run() {
                                    scheduleMinimize();
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    setAlpha(0f);
                                    windowManager.updateViewLayout(StatusBarSlider.this, minimizedParams);
                                    cancelMinimizeTimer();
                                    onHidden(previousState);
                                }
                            },
                            new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Clearing the field here allows the next fadeOut to start.
                                    fadeOutAnimator = null;
                                }
                            }
                    );
        }
    }

    /**
     * Nulls the field itself too, so a new fade can start right away whether or not the end
     * listener fires.
     */
    protected void cancelFadeOut() {
        Log.d("StatusBarFull", "cancelFadeOut - cur " + (fadeOutAnimator != null));
        if (fadeOutAnimator != null) {
            fadeOutAnimator.cancel();
            fadeOutAnimator = null;
        }
    }

    /**
     * Sets SHOWN_MAXIMIZED and cancels a running fade-out and the fallback timer, then offsets the
     * view by minHeight on the side it slides from and animates it back. The first action swaps in
     * maximizedParams and restores full alpha; the second calls onShown with the prior state.
     */
    protected void fadeIn() {
        Log.d("StatusBarFull", "fadeIn - cur " + (fadeInAnimator == null));
        if (fadeInAnimator == null) {
            final ShownState previousState = shownState;
            cancelFadeOut();
            cancelMinimizeTimer();
            shownState = ShownState.SHOWN_MAXIMIZED;

            int translateY = -minHeight;
            switch (slideFromDirection) {
                case TOP:
                    translateY = -minHeight;
                    break;
                case BOTTOM:
                    translateY = minHeight;
                    break;
            }
            // With minHeight 48, y starts at -48 for TOP or +48 for BOTTOM before animating back.
            setY(translateY);

            fadeInAnimator =
                    AnimationHelper.animateTo(
                            StatusBarSlider.this, getX(), 0, 0, 200,
                            new DecelerateInterpolator(),
                            new Runnable() {
                                @Override
                                public void run() {
                                    windowManager.updateViewLayout(StatusBarSlider.this, maximizedParams);
                                    setAlpha(1f);
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    onShown(previousState);
                                }
                            },
                            new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    fadeInAnimator = null;
                                }
                            }
                    );
        }
    }

    protected void cancelFadeIn() {
        Log.d("StatusBarFull", "cancelFadeIn - cur " + (fadeInAnimator != null));
        if (fadeInAnimator != null) {
            fadeInAnimator.cancel();
            fadeInAnimator = null;
        }
    }

    @Override
    public boolean isShown() {
        // Reports window presence from shownState instead of view visibility, so a faded-out
        // minimized view still counts as shown.
        return shownState != ShownState.NOT_SHOWN;
    }

    public boolean isMinimized() {
        return shownState == ShownState.SHOWN_MINIMIZED;
    }

    public ShownState getShownState() {
        return shownState;
    }

    public SlideDirection getSlideFromDirection() {
        return slideFromDirection;
    }

    /**
     * Does nothing when dir is unchanged. Otherwise attaches the matching behaviour to the slider
     * view's layout params, moves the drag handle to the end (TOP) or start (BOTTOM) of the
     * slider's children, and recomputes both windows' y.
     */
    public void setSlideFromDirection(SlideDirection dir) {
        if (slideFromDirection != dir) {
            slideFromDirection = dir;


            ViewGroup sliderView = (ViewGroup) findViewById(sliderId);
            CoordinatorLayout.LayoutParams sliderViewLayoutParams = (CoordinatorLayout.LayoutParams) sliderView.getLayoutParams();
            Behavior sliderBehavior = sliderViewLayoutParams.getBehavior();

            switch (slideFromDirection) {
                case TOP:
                    if (sliderBehavior != topBehavior) {
                        sliderViewLayoutParams.setBehavior(topBehavior);
                        // The params are set again so the CoordinatorLayout picks up the swapped
                        // behaviour.
                        sliderView.setLayoutParams(sliderViewLayoutParams);
                    }
                    // Removing first means the handle ends up a child exactly once, at the last
                    // index, whether or not it already was one.
                    sliderView.removeView(dragHandle);
                    sliderView.addView(dragHandle);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        maximizedParams.y = NotifUtils.statusBarHeight(getContext());
                        minimizedParams.y = NotifUtils.statusBarHeight(getContext());
                    } else {
                        maximizedParams.y = 0;
                        minimizedParams.y = 0;
                    }
                    break;
                case BOTTOM:
                    if (sliderBehavior != bottomBehavior) {
                        sliderViewLayoutParams.setBehavior(bottomBehavior);
                        sliderView.setLayoutParams(sliderViewLayoutParams);
                    }
                    sliderView.removeView(dragHandle);
                    // Index 0 puts the handle first among the slider's children, the reverse of
                    // TOP.
                    sliderView.addView(dragHandle, 0);
                    DisplayMetrics metrics = new DisplayMetrics();
                    windowManager.getDefaultDisplay().getMetrics(metrics);
                    // Places the minimized window at the bottom edge: on a 1920 px tall display
                    // with a 100 px min height, y is 1820.
                    minimizedParams.y = metrics.heightPixels - minimizedParams.height;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        maximizedParams.y = NotifUtils.statusBarHeight(getContext());
                    } else {
                        maximizedParams.y = 0;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown slideFromDirection " + slideFromDirection);
            }
        }
    }

    public StatusBarSliderListener getListener() {
        return listener;
    }

    public void setListener(StatusBarSliderListener listener) {
        this.listener = listener;
    }

    /**
     * An outside touch, which only the maximized window's FLAG_WATCH_OUTSIDE_TOUCH delivers,
     * collapses the sheet, arms the fallback timer and is claimed by returning true. A release
     * over an already collapsed sheet settles at once before normal interception runs.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean retVal = true;

        int action = event.getAction();

        if (action == MotionEvent.ACTION_OUTSIDE) {
            switch (slideFromDirection) {
                case TOP:
                    topBehavior.setState(TopSheetBehavior.STATE_COLLAPSED);
                    break;
                case BOTTOM:
                    bottomBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    break;
            }
            scheduleMinimize();
        } else if (action == MotionEvent.ACTION_UP) {
            switch (slideFromDirection) {
                case TOP:
                    if (topBehavior.getState() == TopSheetBehavior.STATE_COLLAPSED) {
                        cancelMinimizeTimer();
                        if (listener != null) {
                            listener.onStateSettled(this);
                        }
                    }
                    break;
                case BOTTOM:
                    if (bottomBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                        cancelMinimizeTimer();
                        if (listener != null) {
                            listener.onStateSettled(this);
                        }
                    }
                    break;
            }
            retVal = super.onInterceptTouchEvent(event);
        } else retVal = super.onInterceptTouchEvent(event);

        return retVal;
    }

    /**
     * Repeats the outside and release handling of onInterceptTouchEvent for events this view
     * handles itself, otherwise returning CoordinatorLayout's result.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retVal = true;

        int action = event.getAction();

        if (action == MotionEvent.ACTION_OUTSIDE) {
            switch (slideFromDirection) {
                case TOP:
                    topBehavior.setState(TopSheetBehavior.STATE_COLLAPSED);
                    break;
                case BOTTOM:
                    bottomBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    break;
            }
            scheduleMinimize();
        } else if (action == MotionEvent.ACTION_UP) {
            switch (slideFromDirection) {
                case TOP:
                    if (topBehavior.getState() == TopSheetBehavior.STATE_COLLAPSED) {
                        cancelMinimizeTimer();
                        if (listener != null) {
                            listener.onStateSettled(this);
                        }
                    }
                    break;
                case BOTTOM:
                    if (bottomBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                        cancelMinimizeTimer();
                        if (listener != null) {
                            listener.onStateSettled(this);
                        }
                    }
                    break;
            }
            retVal = super.onTouchEvent(event);
        } else retVal = super.onTouchEvent(event);

        return retVal;
    }

    /**
     * Removing before posting restarts the countdown, so repeated calls leave one pending run 2500
     * ms after the last call.
     */
    protected void scheduleMinimize() {
        Log.d("StatusBarFull", "ensureWindowMinimizedTimer");
        handler.removeCallbacks(ensureMinimizedRunnable);
        handler.postDelayed(ensureMinimizedRunnable, 2500);
    }

    protected void cancelMinimizeTimer() {
        Log.d("StatusBarFull", "stopWindowMinimizedTimer");
        handler.removeCallbacks(ensureMinimizedRunnable);
    }

    /**
     * Called when the sheet settles collapsed or hidden, on a handle tap or release over a
     * collapsed sheet, and when the fallback timer forces the minimized layout.
     */
    public interface StatusBarSliderListener {
        void onStateSettled(StatusBarSlider statusBarSlider);
    }

    public enum ShownState {
        NOT_SHOWN,
        SHOWN_MINIMIZED,
        SHOWN_MAXIMIZED
    }

    public enum SlideDirection {
        TOP, BOTTOM
    }

    /**
     * Re-reads each value from prefs instead of the event; unlisted keys are ignored. Position and
     * size changes reach the window at once only while minimized, otherwise at the next fadeOut
     * end or fallback run.
     */
    class PrefsEventHandler {

        @Subscribe
        public void onPrefChangedEvent(Settings2.PrefChangedEvent event) {
            switch (event.key) {
                case "floatie_full_bkg_color":
                    int backgroundColor = prefs.getFloatieFullBkgColor();
                    content.setBackgroundColor(backgroundColor);
                    break;
                case "floatie_slide_from_direction":
                    int direction = prefs.getFloatieDragFromDirection();
                    switch (direction) {
                        case 0: // top
                            setSlideFromDirection(SlideDirection.TOP);
                            break;
                        case 1: // bottom
                            setSlideFromDirection(SlideDirection.BOTTOM);
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown slide from direction " + direction);
                    }
                    break;

                case "floatie_min_position":
                    minimizedParams.gravity = getMinLayoutParamGravity();
                    if (isMinimized()) {
                        windowManager.updateViewLayout(StatusBarSlider.this, minimizedParams);
                    }
                    break;
                case "floatie_min_width":
                    minWidth = prefs.getFloatieMinWidth();
                    minimizedParams.width = minWidth;
                    if (isMinimized()) {
                        windowManager.updateViewLayout(StatusBarSlider.this, minimizedParams);
                    }
                    break;
                case "floatie_min_height":
                    // The new minHeight also changes how far the next fadeIn offsets the view.
                    minHeight = prefs.getFloatieMinHeight();
                    minimizedParams.height = minHeight;
                    if (isMinimized()) {
                        windowManager.updateViewLayout(StatusBarSlider.this, minimizedParams);
                    }

                    break;
            }
        }
    }
}
