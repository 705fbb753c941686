/*
 * A swipe style that allows only a rightward swipe and no dragging. While swiping, a content view
 * slides in from the left and the leave-behind view moves with the finger and fades. Every view
 * holder is cast to LeaveBehindViewHolder, so it works only with holders of that type. After
 * clearView, the content view is hidden and the leave-behind view is shown.
 */
package org.solveto.notif.ui.swipe;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.support.v7.widget.helper.LeaveBehindViewHolder;
import android.support.v7.widget.helper.MyItemTouchHelper;
import android.view.View;

public class SingleDirectionSwipeBehavior implements SwipeBehavior {

    final Context context;

    public SingleDirectionSwipeBehavior(Context context) {
        this.context = context;
    }

    @Override
    public int getMovementFlags(MyItemTouchHelper.Callback callback, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        int dragFlags = 0;
        // Drag flags are 0 and only RIGHT is set for swiping.
        int swipeFlags = ItemTouchHelper.RIGHT;

        int moveFlags = ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
        return moveFlags;

    }

    @Override
    public boolean onChildDraw(MyItemTouchHelper.Callback callback, Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        boolean runDefaultImpl = true;

        final View itemView = viewHolder.itemView;

        // The square of the fraction of the width swiped; for example, a swipe of half the width
        // gives 0.25.
        final float swipeFractionSquared = (float) Math.pow((Math.abs(dX)) / itemView.getWidth(), 2);

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

            final LeaveBehindViewHolder holder = (LeaveBehindViewHolder) viewHolder;

            final View contentView = holder.contentView;
            final View leaveBehindView = holder.leaveBehindView;

            contentView.setVisibility(View.VISIBLE);

            // Moving view
            ViewCompat.setAlpha(contentView,1f);
            // Leave-behind alpha is 1 - 4·f², so it reaches 0 at half the width (4 × 0.25 = 1).
            ViewCompat.setAlpha(leaveBehindView, (1f - (swipeFractionSquared * 4f)));

            // The content starts one full width to the left of the row and moves right by dX, so
            // at dX equal to the width it sits in place.
            ViewCompat.setTranslationX(contentView, (-itemView.getWidth() + dX));

            ViewCompat.setTranslationX(leaveBehindView, dX);

            // For swipes this returns false, so the caller skips its default drawing; in any other
            // state it returns true.
            runDefaultImpl = false;
        }

        return runDefaultImpl;
    }

    @Override
    public boolean clearView(MyItemTouchHelper.Callback callback, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        boolean runDefaultImpl = true;

        final LeaveBehindViewHolder holder = (LeaveBehindViewHolder) viewHolder;
        final View contentView = holder.contentView;
        final View leaveBehindView = holder.leaveBehindView;
        // Reset the X translation and Alpha
        ViewCompat.setAlpha(contentView, 0f);
        // Together with the line above, this returns the row to rest: content transparent and
        // hidden, leave-behind fully visible, both with no translation.
        ViewCompat.setAlpha(leaveBehindView, 1f);

        contentView.setVisibility(View.INVISIBLE);
        leaveBehindView.setVisibility(View.VISIBLE);

        ViewCompat.setTranslationX(contentView, 0);
        ViewCompat.setTranslationX(leaveBehindView, 0);

        // Returns true, so the caller's default clearing also runs.
        return runDefaultImpl;

    }
}
