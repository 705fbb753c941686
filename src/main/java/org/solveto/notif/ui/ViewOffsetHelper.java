/*
 * Keeps a view shifted by chosen top and left offsets relative to the position captured by
 * captureBaseOffsets, reapplying them whenever an offset changes. On API 22 the shift is applied
 * as translation; otherwise the layout bounds move by the gap between the wanted offset and the
 * current displacement.
 */
package org.solveto.notif.ui;

import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * Utility helper for moving a {@link View} around using {@link View#offsetLeftAndRight(int)} and
 * {@link View#offsetTopAndBottom(int)}.
 */
public class ViewOffsetHelper {

    private final View view;

    private int offsetTop;
    private int offsetLeft;

    private int startTop;
    private int startLeft;

    public ViewOffsetHelper(View view) {
        this.view = view;
    }

    /**
     * Records the view's current top and left as the base, then reapplies the stored offsets on
     * top of it.
     */
    public void captureBaseOffsets() {
        startTop = view.getTop();
        startLeft = view.getLeft();
        applyOffsets();
    }

    private void applyOffsets() {
        if (Build.VERSION.SDK_INT == 22) {
            // Lollipop MR1
            ViewCompat.setTranslationY(view, offsetTop);
            ViewCompat.setTranslationX(view, offsetLeft);
        } else {
            // With startTop 100, current top 110 and offsetTop 30, the view moves by 30 - 10 = 20
            // to top 130.
            ViewCompat.offsetTopAndBottom(view, offsetTop - (view.getTop() - startTop));
            ViewCompat.offsetLeftAndRight(view, offsetLeft - (view.getLeft() - startLeft));
        }
    }

    /**
     * Returns true only when the offset changed and was applied; an equal value is a no-op.
     */
    public boolean setTopOffset(int offset) {
        boolean ret;
        if (offsetTop != offset) {
            offsetTop = offset;
            applyOffsets();
            ret = true;
        } else ret = false;
        return ret;
    }

    public boolean setLeftOffset(int offset) {
        boolean ret;
        if (offsetLeft != offset) {
            offsetLeft = offset;
            applyOffsets();
            ret = true;
        } else ret = false;
        return ret;
    }

}
