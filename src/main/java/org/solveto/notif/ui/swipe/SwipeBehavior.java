/*
 * The contract for one swipe style on a RecyclerView row: its movement flags, its drawing on each
 * frame and its reset. onChildDraw and clearView return whether the caller should still run its
 * default handling.
 */
package org.solveto.notif.ui.swipe;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.MyItemTouchHelper;

public interface SwipeBehavior {
    int getMovementFlags(MyItemTouchHelper.Callback callback, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);
    boolean onChildDraw(MyItemTouchHelper.Callback callback, Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive);
    boolean clearView(MyItemTouchHelper.Callback callback, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);
}
