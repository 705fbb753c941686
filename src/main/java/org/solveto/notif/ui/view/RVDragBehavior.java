/*
 * Lets a placeholder view in a CoordinatorLayout take over upward drags once the RecyclerView
 * shows its last item in full, and passes those touches to a listener. layoutDependsOn must first
 * pair the placeholder with the list and cache its layout manager. Interception and forwarding
 * then rely on that cache.
 */
package org.solveto.notif.ui.view;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import org.solveto.notif.AppResources;

/**
 *
 * CoordinatorLayout Behavior class that intercepts upward drag gestures once the last list item is
 * fully visible and forwards touch events to a provided {@link DragListener}.
 */
public class RVDragBehavior extends CoordinatorLayout.Behavior<View> {

    RecyclerView recyclerView;

    LinearLayoutManager layoutManager;

    DragListener listener;

    int touchSlop;

    /**
     * Set only on ACTION_DOWN, so drag distance is measured from where the gesture began.
     */
    float lastTouchY;

    public RVDragBehavior(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public RVDragBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDragListener(DragListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {

        boolean rv = false;

        if (child.getId() == AppResources.id.behavior_placeholder
                && dependency.getId() == AppResources.id.recyclerview
                && dependency instanceof RecyclerView) {

            recyclerView = (RecyclerView) dependency;
            // Any layout manager other than LinearLayoutManager makes this cast throw.
            layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            rv = true;
        }
        return rv;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, View child, MotionEvent ev) {

        boolean rv = false;

        // On an empty list both sides are -1, so this counts as showing the last item.
        boolean isLastItemDisplayed = layoutManager.findLastCompletelyVisibleItemPosition() ==
                layoutManager.getItemCount() - 1;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dY = ev.getY() - lastTouchY;
                // A negative dY means the finger moved up. With touchSlop 24, a down at y=500 and
                // a move to y=470 give dY=-30, which is below -24, so the gesture is intercepted.
                if (isLastItemDisplayed && dY < -touchSlop) {
                    rv = true;
                }
                break;
            default: //no op
        }
        return rv;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, View child, MotionEvent ev) {

        // The event counts as consumed whenever a listener is set, whatever handleDrag returns.
        if (listener != null) {
            listener.handleDrag(parent, recyclerView, ev);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Receives the touch events handled by a {@link RVDragBehavior}.
     *
     */
    public interface DragListener {

        /**
         * @return true if the motion event was handled
         */
        boolean handleDrag(CoordinatorLayout parent, RecyclerView recyclerView, MotionEvent ev);
    }

}
