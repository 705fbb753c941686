/*
 * Receives moves and swipes as adapter positions, and drop-target checks as holders, from the item
 * touch callbacks.
 */
package org.solveto.notif.ui;

import android.support.v7.widget.RecyclerView;

public interface ItemTouchHandler {

    boolean onItemMove(int fromPosition, int toPosition);

    boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder selected, RecyclerView.ViewHolder target);

    void onItemSwiped(int position, int direction, RecyclerView.ViewHolder viewHolder);
}
