package android.support.v7.widget.helper;

import android.support.v7.widget.RecyclerView;

/**
 * ItemTouchHelper that can put a swiped holder back in place (resetView), as the support
 * library does when the holder's view is detached.
 */
public class MyItemTouchHelper extends ItemTouchHelper {

    public MyItemTouchHelper(Callback callback) {
        super(callback);
    }

    public void resetView(RecyclerView.ViewHolder holder) {
        endRecoverAnimation(holder, false);
        if (mPendingCleanup.remove(holder.itemView)) {
            mCallback.clearView(mRecyclerView, holder);
        }
    }

    public abstract static class Callback extends ItemTouchHelper.Callback {
    }
}
