/*
 * Lets a CoordinatorLayout child act as a sheet anchored to the top, placed by a top offset that
 * runs from 0 down to a negative collapsed or hidden value. onLayoutChild records the view and
 * reapplies the offset for the current state after each layout. The intercept and touch handlers
 * share the press position, last position and dragging flag, turning finger moves into offset
 * changes and settling on release. Every state change goes through setStateInternal, which reports
 * it to the StateCallback.
 */
package org.solveto.notif.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Mirror of the design library's {@link BottomSheetBehavior} for a sheet that slides down from the
 * top. Expanded puts the sheet's top at the parent's top; collapsed leaves only its bottom
 * peekHeight showing; hidden moves it fully above. Moves are done through a
 * {@link ViewOffsetHelper}. A drag starts on the sheet's bottom peekHeight and follows the finger;
 * on release the sheet expands if it was last moving down, otherwise it collapses. State changes are applied at once, without animation.
 */
public class TopSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    /**
     * These are the BottomSheetBehavior constants themselves, so a state from either behavior
     * compares equal.
     */
    public static final int STATE_DRAGGING = BottomSheetBehavior.STATE_DRAGGING;
    public static final int STATE_SETTLING = BottomSheetBehavior.STATE_SETTLING;
    public static final int STATE_EXPANDED = BottomSheetBehavior.STATE_EXPANDED;
    public static final int STATE_COLLAPSED = BottomSheetBehavior.STATE_COLLAPSED;
    public static final int STATE_HIDDEN = BottomSheetBehavior.STATE_HIDDEN;

    public abstract static class StateCallback {
        public abstract void onStateChanged(View sheet, int newState);

        /**
         * slideOffset is 0 at collapsed and 1 at expanded, worked out in onTouchEvent.
         */
        public abstract void onSlide(View sheet, float slideOffset);
    }

    private int peekHeight;
    private boolean hideable;
    /**
     * Starts collapsed. Until the first layout, setState only changes this field.
     */
    private int state = STATE_COLLAPSED;
    private StateCallback callback;

    /**
     * Held weakly so the behavior does not keep a removed sheet alive; it is set in onLayoutChild.
     */
    private WeakReference<V> viewRef;
    private ViewOffsetHelper offsetHelper;
    /** Current top offset of the sheet from where layout put it (0 = expanded). */
    private int offset;

    private final int touchSlop;
    private boolean touchOnSheet;
    private boolean dragging;
    private boolean movingDown;
    /**
     * downY is where the press began and feeds the slop test; lastY is the previous handled move
     * and feeds the per-event deltas.
     */
    private float downY;
    private float lastY;

    public TopSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The sheet attributes are the bottom sheet's (app:behavior_peekHeight, app:behavior_hideable).
        TypedArray a = context.obtainStyledAttributes(attrs, android.support.design.R.styleable.BottomSheetBehavior_Layout);
        // The peek height defaults to 0 and hideable to false when the layout leaves them out; the
        // TypedArray must be recycled once read.
        peekHeight = a.getDimensionPixelSize(android.support.design.R.styleable.BottomSheetBehavior_Layout_behavior_peekHeight, 0);
        hideable = a.getBoolean(android.support.design.R.styleable.BottomSheetBehavior_Layout_behavior_hideable, false);
        a.recycle();
        // The minimum travel in pixels before a press on the peek area turns into a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> TopSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof TopSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with TopSheetBehavior");
        }
        return (TopSheetBehavior<V>) behavior;
    }

    public int getPeekHeight() {
        return peekHeight;
    }

    public boolean isHideable() {
        return hideable;
    }

    public int getState() {
        return state;
    }

    public void setStateCallback(StateCallback callback) {
        this.callback = callback;
    }

    /**
     * Before the first layout only the state is stored; it is applied when the sheet is laid out.
     */
    public void setState(int state) {
        // Asking for the current state does nothing and fires no callback.
        if (state == this.state) {
            return;
        }
        V child = viewRef == null ? null : viewRef.get();
        if (child == null) {
            // Before layout only resting states are kept. Dragging and settling are dropped, and
            // so is hidden on a sheet that is not hideable.
            if (state == STATE_COLLAPSED || state == STATE_EXPANDED || (hideable && state == STATE_HIDDEN)) {
                this.state = state;
            }
            return;
        }
        // Clears the drag flag, so a finger still on the sheet can resume moving it only by
        // passing through checkDragStart again.
        dragging = false;
        moveTo(child, offsetFor(child, state));
        setStateInternal(state);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        // The parent lays the child out first; captureBaseOffsets then runs on that new layout,
        // before moveTo applies the offset.
        parent.onLayoutChild(child, layoutDirection);
        // A new helper is made on the first layout, or when a different view, or a cleared
        // reference, is passed in.
        if (offsetHelper == null || viewRef == null || viewRef.get() != child) {
            viewRef = new WeakReference<>(child);
            offsetHelper = new ViewOffsetHelper(child);
        }
        offsetHelper.captureBaseOffsets();
        // During a drag the current offset is kept, so a relayout does not snap the sheet to a
        // resting place.
        if (state == STATE_DRAGGING || state == STATE_SETTLING) {
            moveTo(child, offset);
        } else {
            moveTo(child, offsetFor(child, state));
        }
        // Returning true tells CoordinatorLayout that the child has been laid out here.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchOnSheet = isOnPeek(parent, child, event);
                dragging = false;
                downY = lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchOnSheet = false;
                break;
        }
        // Returns true only once a drag has started. Until then child views keep their clicks;
        // after that the parent routes the gesture to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchOnSheet = isOnPeek(parent, child, event);
                dragging = false;
                downY = lastY = event.getY();
                // A press on the peek area returns true, which claims the rest of the gesture even
                // when no child view takes it.
                return touchOnSheet;
            case MotionEvent.ACTION_MOVE:
                if (checkDragStart(event)) {
                    float y = event.getY();
                    // Example: lastY 200 and a new y of 212.6 give dy 12. moveTo clamps the
                    // result, so dragging past expanded stays at 0.
                    int dy = (int) (y - lastY);
                    if (dy != 0) {
                        // A zero step keeps the last direction, so a pause before lifting does not
                        // change where the sheet settles.
                        movingDown = dy > 0;
                    }
                    lastY = y;
                    moveTo(child, offset + dy);
                    if (callback != null) {
                        int collapsed = offsetFor(child, STATE_COLLAPSED);
                        // Example with height 600 and peek 100: collapsed is -500, so offset -250
                        // gives 0.5, -500 gives 0 and 0 gives 1. When hideable, offset -600 gives
                        // -0.2. A peek at least as tall as the sheet makes collapsed 0, and 1 is
                        // sent in place of a division by zero.
                        callback.onSlide(child, collapsed == 0 ? 1f : (float) (offset - collapsed) / -collapsed);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchOnSheet = false;
                if (dragging) {
                    dragging = false;
                    // A cancel always collapses; only a lift made while moving down expands the
                    // sheet.
                    int target = movingDown && event.getActionMasked() == MotionEvent.ACTION_UP
                            ? STATE_EXPANDED : STATE_COLLAPSED;
                    moveTo(child, offsetFor(child, target));
                    setStateInternal(target);
                }
                break;
        }
        return touchOnSheet;
    }

    /** Only the sheet's bottom peekHeight (what shows when collapsed) starts a drag. */
    private boolean isOnPeek(CoordinatorLayout parent, V child, MotionEvent event) {
        // Example: with bottom 600 and peek 100, only presses inside the sheet at y 500 or lower
        // count.
        return parent.isPointInChildBounds(child, (int) event.getX(), (int) event.getY())
                && event.getY() >= child.getBottom() - peekHeight;
    }

    private boolean checkDragStart(MotionEvent event) {
        // Example with touchSlop 8 and downY 100: a move to 109 starts the drag, while a move to
        // 108 does not.
        if (!dragging && touchOnSheet && Math.abs(event.getY() - downY) > touchSlop) {
            dragging = true;
            movingDown = event.getY() > downY;
            // lastY restarts at the current point, so the first step leaves out the slop distance
            // and the sheet does not jump.
            lastY = event.getY();
            setStateInternal(STATE_DRAGGING);
        }
        return dragging;
    }

    /**
     * Offsets are relative to the expanded position. Example with height 600 and peek 100:
     * expanded 0, collapsed -500, hidden -600; a peek of 600 or more gives collapsed 0. Any other
     * state number is treated as collapsed.
     */
    private int offsetFor(V child, int state) {
        switch (state) {
            case STATE_EXPANDED:
                return 0;
            case STATE_HIDDEN:
                return -child.getHeight();
            default:
                return Math.min(0, peekHeight - child.getHeight());
        }
    }

    /** Keeps the sheet between collapsed (or hidden, when hideable) and expanded. */
    private void moveTo(V child, int top) {
        // Clamps the offset between a lower bound and 0. The lower bound is the hidden offset when
        // hideable, and the collapsed offset otherwise.
        int min = offsetFor(child, hideable ? STATE_HIDDEN : STATE_COLLAPSED);
        offset = Math.max(min, Math.min(0, top));
        // Before the first layout there is no helper, so only the field changes.
        if (offsetHelper != null) {
            offsetHelper.setTopOffset(offset);
        }
    }

    private void setStateInternal(int state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        V child = viewRef == null ? null : viewRef.get();
        // The callback fires only once a view exists, even though the state is already recorded
        // above.
        if (child != null && callback != null) {
            callback.onStateChanged(child, state);
        }
    }
}
