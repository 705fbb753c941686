package android.support.v7.widget.helper;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A holder with a content view that moves on swipe and a leave-behind view shown under it.
 */
public class LeaveBehindViewHolder extends RecyclerView.ViewHolder {

    public View contentView;
    public View leaveBehindView;

    public LeaveBehindViewHolder(View itemView) {
        super(itemView);
    }
}
