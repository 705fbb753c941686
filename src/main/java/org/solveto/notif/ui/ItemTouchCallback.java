/*
 * Routes swipe gestures to per-item SwipeBehavior objects, which the adapter supplies when it
 * implements SwipeBehaviorFactory. Each query resolves the holder's adapter position and that
 * item's view type, then asks the factory for the left behavior. Items with no position or no
 * behavior get no swipe or drag directions. While drawing, the view type is stored as a tag on the
 * item view so that clearView can find the same behavior once the position is gone. Moves, drop
 * checks and finished swipes go to the ItemTouchHandler.
 */
package org.solveto.notif.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.MyItemTouchHelper;

import org.solveto.notif.ui.swipe.SwipeBehavior;
import org.solveto.notif.ui.swipe.SwipeBehaviorFactory;

public class ItemTouchCallback extends MyItemTouchHelper.Callback {
    final Context context;
    private final ItemTouchHandler handler;

    public ItemTouchCallback(Context context, ItemTouchHandler handler ) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Long press never starts a drag here. Swipe is enabled, but its directions come only from
        // the behavior's movement flags.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled () {
        return true;
    }


    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        SwipeBehavior swipeBehavior = findSwipeAction(recyclerView, viewHolder);
        if (swipeBehavior != null) {
            // The behavior receives this callback so it can build the flags itself, for instance
            // with makeMovementFlags.
            return swipeBehavior.getMovementFlags(this, recyclerView, viewHolder);
        }

        // deactivate swipe/drag when view is not managed here
        return makeMovementFlags(0, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder src, RecyclerView.ViewHolder dest) {
        // Returning true tells the helper the move was accepted. The handler receives adapter
        // positions rather than holders.
        handler.onItemMove(src.getAdapterPosition(), dest.getAdapterPosition());
        return true;
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder selected, RecyclerView.ViewHolder dropTarget) {
        return handler.canDropOver(recyclerView, selected, dropTarget);
    }


    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The helper's direction flag and the holder are passed through unchanged.
        handler.onItemSwiped(viewHolder.getAdapterPosition(), direction, viewHolder);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Without a valid position or a behavior nothing is drawn, not even the default drawing
        // from super.
        if (isValidPosition(viewHolder)) {
            SwipeBehavior swipeBehavior = findSwipeAction(recyclerView, viewHolder);
            if (swipeBehavior != null) {
                int viewType = getViewType(recyclerView, viewHolder);

                // Store view type so clearView can find the same behavior later;
                // note that this will replace any tag previously stored.
                viewHolder.itemView.setTag(org.solveto.notif.R.id.simple_item_touch_helper_callback_item_view_type, viewType);
                // The behavior draws first and returns whether the default child drawing from
                // super should also run.
                if (swipeBehavior.onChildDraw(this, c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)) {
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        // The tagged view type is used instead of the current position, because clearView can run
        // after the item has left the adapter. If no tag was ever set, nothing is cleared.
        SwipeBehavior swipeBehavior = findSwipeActionFromTag(recyclerView, holder);
        if (swipeBehavior != null) {
            // As in onChildDraw, the default cleanup from super runs only when the behavior
            // returns true.
            if (swipeBehavior.clearView(this, recyclerView, holder)) {
                super.clearView(recyclerView, holder);
            }
        }
    }


    protected int getViewType(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Callers must check the position first, because an invalid one throws here instead of
        // returning a type.
        if (!isValidPosition(viewHolder)) {
            throw new IllegalStateException("viewHolder have invalid position");
        }

        int idx = viewHolder.getAdapterPosition();
        return recyclerView.getAdapter().getItemViewType(idx);
    }

    protected SwipeBehavior findSwipeAction(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (!isValidPosition(viewHolder)) {
            return null;
        }
        int viewType = getViewType(recyclerView, viewHolder);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // An adapter that does not implement the factory gets no behavior, so every item has zero
        // movement flags.
        if (!(adapter instanceof SwipeBehaviorFactory)) {
            return null;
        }
        // Only the left behavior is looked up, using the holder together with its view type.
        SwipeBehavior swipeBehavior = ((SwipeBehaviorFactory)adapter).getLeftBehavior(recyclerView, viewHolder, viewType);
        return swipeBehavior;
    }


    protected SwipeBehavior findSwipeActionFromTag(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        Object tag = viewHolder.itemView.getTag(org.solveto.notif.R.id.simple_item_touch_helper_callback_item_view_type);
        if (tag == null || !(tag instanceof Integer)) {
            return null;
        }

        // The tag was checked to be an Integer just above, so this unboxing cannot fail.
        int viewType = (int) tag;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (!(adapter instanceof SwipeBehaviorFactory)) {
            return null;
        }
        SwipeBehavior swipeBehavior = ((SwipeBehaviorFactory)adapter).getLeftBehavior(recyclerView, viewHolder, viewType);
        return swipeBehavior;
    }


    protected boolean isValidPosition(RecyclerView.ViewHolder viewHolder) {
        // getAdapterPosition returns NO_POSITION while the holder's item is no longer in the
        // adapter.
        return viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION;
    }


}
