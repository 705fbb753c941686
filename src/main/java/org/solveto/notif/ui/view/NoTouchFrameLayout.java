/*
 * A FrameLayout whose children are drawn but never get touch events, because the layout claims
 * every event in its intercept hook. The constructors only forward to FrameLayout; the
 * four-argument one exists only on Lollipop and later.
 */
package org.solveto.notif.ui.view;

import static android.os.Build.VERSION_CODES.LOLLIPOP;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * {@link FrameLayout} subclass that prevents touch events reaching child views by intercepting
 * touch events.
 *
 */
public class NoTouchFrameLayout extends FrameLayout {

    public NoTouchFrameLayout(Context context) {
        super(context);
    }

    public NoTouchFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoTouchFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(LOLLIPOP)
    public NoTouchFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Returning true from the first ACTION_DOWN makes the framework send the whole gesture to this
     * layout's own onTouchEvent instead of any child.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // prevents touch actions reaching children
        return true;
    }
}
