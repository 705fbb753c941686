/*
 * Chooses the SwipeBehavior to use for a row at a position, one for left swipes and one for right
 * swipes.
 */
package org.solveto.notif.ui.swipe;

import android.support.v7.widget.RecyclerView;

public interface SwipeBehaviorFactory {

    SwipeBehavior getLeftBehavior(RecyclerView recyclerView, RecyclerView.ViewHolder holder, int position);
    SwipeBehavior getRightBehavior(RecyclerView recyclerView, RecyclerView.ViewHolder holder, int position);

}
