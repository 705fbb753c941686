/*
 * A swipe style that draws a red background, a delete icon and "dismiss" text behind the row when
 * it moves right, and slides a leave-behind view in from the right when it moves left. Icons,
 * paints, colors and the 16dp margin are set up once in the constructor and reused for every
 * frame. In getMovementFlags, a SwipeOverrideListener can replace the flags. Otherwise open
 * switches the row from swiping to vertical dragging. clearView puts both views back to rest.
 */
package org.solveto.notif.ui.swipe;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.support.v7.widget.helper.LeaveBehindViewHolder;
import android.support.v7.widget.helper.MyItemTouchHelper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import org.solveto.notif.AppResources;
import org.solveto.notif.util.AlphaUtils;
import org.solveto.notif.util.NotifUtils;

public class SwipeActionBehavior implements SwipeBehavior {

    public interface SwipeOverrideListener {
        /**
         * Returning null keeps this behavior's own flags; any other value is used as the movement
         * flags without change.
         */
        public Integer getMovementFlagsOverride(SwipeActionBehavior behavior, MyItemTouchHelper.Callback callback, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);
    }

    final Context context;
    Resources resources;
    SwipeOverrideListener listener;

    /**
     * Decoded once, with their sizes cached for layout on each frame.
     */
    Bitmap deleteIcon;
    Bitmap snoozeIcon;
    int deleteIconWidth;
    int deleteIconHeight;
    int snoozeIconWidth;
    int snoozeIconHeight;

    Paint deleteBgPaint;
    Paint snoozeBgPaint;
    Paint iconPaint;
    Paint deleteFillPaint;
    Paint snoozeFillPaint;
    Paint textPaint;

    /**
     * 16dp converted to pixels; used to place the icon and to set how fast the icon and text fade
     * in.
     */
    int margin;
    /**
     * Start x of the dismiss text: the margin plus the delete icon's width, which is where the
     * icon's right edge sits once the icon stops moving.
     */
    int dismissTextStart;
    int snoozeTextStart;
    /**
     * Reused for each text measurement, so no Rect is allocated per frame.
     */
    Rect textBounds = new Rect();

    String dismissText;
    String snoozeText;

    /**
     * While open, swiping is off and the drag flags are UP|DOWN.
     */
    boolean open = false;
    /**
     * Both default to true, so swipes in both directions are allowed.
     */
    boolean rightSwipeEnabled = true;
    boolean leftSwipeEnabled = true;

    public SwipeActionBehavior(Context context) {
        this.context = context;
        this.resources = context.getResources();
        this.deleteIcon = BitmapFactory.decodeResource(this.resources, AppResources.DrawableRes.ic_delete_48px);
        this.snoozeIcon = BitmapFactory.decodeResource(this.resources,AppResources.DrawableRes.ic_snooze_48px);
        this.deleteIconWidth = this.deleteIcon.getWidth();
        this.deleteIconHeight = this.deleteIcon.getHeight();
        this.snoozeIconWidth = this.snoozeIcon.getWidth();
        this.snoozeIconHeight = this.snoozeIcon.getHeight();

        this.deleteBgPaint = new Paint();
        this.snoozeBgPaint = new Paint();
        this.iconPaint = new Paint();
        this.deleteFillPaint = new Paint();
        this.snoozeFillPaint = new Paint();
        this.textPaint = new Paint();

        int redColor = resources.getColor(AppResources.ColorRes.red_700);
        int orangeColor = resources.getColor(AppResources.ColorRes.orange_700);
        this.deleteBgPaint.setColor(redColor);
        this.snoozeBgPaint.setColor(orangeColor);

        this.deleteFillPaint.setColor(redColor);
        this.snoozeFillPaint.setColor(orangeColor);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Converts dp to pixels for this screen's density; for example, 16dp becomes 32px at
        // density 2.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, displayMetrics);
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, displayMetrics);
        this.textPaint.setTextSize(textSize);
        int textColor = resources.getColor(AppResources.ColorRes.grey_50);
        this.textPaint.setColor(textColor);
        this.textPaint.setAntiAlias(true);
        this.margin = margin;

        this.dismissTextStart = margin + this.deleteIconWidth;
        this.snoozeTextStart = margin + this.snoozeIconWidth;

        this.dismissText = context.getString(AppResources.StringRes.dismiss);
        this.snoozeText = context.getString(AppResources.StringRes.snooze);

    }

    public void setListener(SwipeOverrideListener listener) {
        this.listener = listener;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isRightSwipeEnabled() {
        return rightSwipeEnabled;
    }

    @Override
    public int getMovementFlags(MyItemTouchHelper.Callback callback, RecyclerView recyclerView, RecyclerView.ViewHolder vh) {
        if (listener != null) {
            // A non-null override skips the open and enabled fields completely.
            Integer override = listener.getMovementFlagsOverride(this,callback,recyclerView,vh);
            if (override != null) {
                return override.intValue();
            }
        }

        int dragFlags = getDragFlags();
        int swipeFlags = getSwipeFlags();
        // For example, with open false and both sides enabled, drag is 0 and swipe is LEFT|RIGHT.
        // With open true, drag is UP|DOWN and swipe is 0.
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, (open?0:swipeFlags));

    }

    public int getDragFlags() {
        return (open ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0);
    }

    public int getSwipeFlags() {
        return (rightSwipeEnabled ? ItemTouchHelper.RIGHT : 0) | (leftSwipeEnabled ? ItemTouchHelper.LEFT : 0);
    }

    @Override
    public boolean onChildDraw(MyItemTouchHelper.Callback callback, Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        boolean runDefaultImpl = true;

        final View itemView = viewHolder.itemView;
        final int itemHeight = itemView.getHeight();

        // p = 4·(|dX|/width)². For example, a swipe of a quarter of the width gives 4 × 0.0625 =
        // 0.25. Content alpha is 1 - p, which reaches 0 at half the width.
        final float p = (float) Math.pow(Math.abs(dX) / itemView.getWidth(), 2) * 4f;
        final float contentAlpha = 1f - p;

        int fillAlpha = AlphaUtils.alphaToInt(p);
        // The icon fades in as (|dX|/margin)²/32, which reaches 1 at √32 ≈ 5.66 margins, about
        // 90dp with the 16dp margin.
        int iconAlpha = AlphaUtils.alphaToInt((float) Math.pow(Math.abs(dX) / margin, 2) / 32f);

        // Set before the state check, but iconPaint is used only in the right-swipe branch.
        iconPaint.setAlpha(iconAlpha);

        if (actionState ==  ItemTouchHelper.ACTION_STATE_SWIPE) {

            final LeaveBehindViewHolder holder = (LeaveBehindViewHolder) viewHolder;

            final View contentView = holder.contentView;
            final View leaveBehindView = holder.leaveBehindView;

            // Positive dX means the row is moving right.
            if (dX > 0f) {

                // fill delete background
                deleteFillPaint.setAlpha(fillAlpha);
                // Fills the area under the moving content with red at fillAlpha, so the red shows
                // through as the content fades.
                c.drawRect(dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), deleteFillPaint);
                // draw delete background
                c.drawRect(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom(), deleteBgPaint);

                // draw delete icon
                float deleteIconLeft = Math.min((dX - margin - deleteIconWidth), margin);
                // Centers the icon vertically. The left edge set above trails the finger by one
                // margin, then stops at x = margin. For example, with margin 32, icon 96 and dX
                // 100 it is 100 - 32 - 96 = -28.
                float deleteIconTop = itemView.getTop() +  (itemHeight / 2) - (deleteIconHeight / 2);
                c.drawBitmap(deleteIcon, deleteIconLeft, deleteIconTop, iconPaint);

                // The text is drawn only once the swipe passes the point where the text starts.
                if (dX > dismissTextStart) {

                    // draw delete text
                    c.save();
                    // Uses the icon's fade curve shifted by two margins, so the text is already
                    // partly visible when it first appears: at dX = dismissTextStart the value is
                    // 2²/32 = 0.125.
                    int textAlpha = AlphaUtils.alphaToInt((float) Math.pow(Math.abs(dX - dismissTextStart + (2 * margin)) / margin, 2) / 32f);
                    textPaint.setAlpha(textAlpha);
                    textPaint.getTextBounds(dismissText, 0, dismissText.length(), textBounds);
                    float dismissTextY = itemView.getTop() + (itemHeight / 2) + (textBounds.height() / 2);
                    // Clips to the red strip between the text start and the finger, so the text is
                    // revealed as the row moves and is never drawn past it.
                    c.clipRect(dismissTextStart, itemView.getTop(), dX, itemView.getBottom());
                    c.drawText(dismissText, dismissTextStart, dismissTextY, this.textPaint);
                    // Restores the canvas saved above, so the clip does not affect later drawing.
                    c.restore();
                }

                // hide the leave-behind area
                ViewCompat.setAlpha(contentView, contentAlpha);
                // The leave-behind view is hidden on right swipes.
                leaveBehindView.setVisibility(View.INVISIBLE);

                //noinspection WrongConstant
                if (isCurrentlyActive && contentView.getTag(AppResources.IdRes.item_touch_helper_previous_elevation) == null) {
                    // set elevation
                    Float originalElevation = ViewCompat.getElevation(contentView);
                    // Raises the content one unit above the highest elevation returned by
                    // NotifUtils.maxElevation. The old elevation is stored in a tag, and the null
                    // check on that tag keeps it from being raised again while the tag is set.
                    float newElevation = 1f + NotifUtils.maxElevation(recyclerView, contentView);
                    ViewCompat.setElevation(contentView, newElevation);
                    contentView.setTag(AppResources.IdRes.item_touch_helper_previous_elevation, originalElevation);
                }

                // Moving view
                ViewCompat.setTranslationX(contentView, dX);
                // The content follows the finger on both axes.
                ViewCompat.setTranslationY(contentView, dY);

            } else {

                // Display leave-behind next to the swiped content
                ViewCompat.setTranslationX(leaveBehindView, itemView.getWidth() + dX);
                // The leave-behind view sits one width to the right of the row and moves left by
                // |dX|, so its left edge follows the content's right edge.
                leaveBehindView.setVisibility(View.VISIBLE);
                ViewCompat.setAlpha(leaveBehindView, 1.0f);
                ViewCompat.setAlpha(contentView, 1.0f);

                //noinspection WrongConstant
                if (isCurrentlyActive && contentView.getTag(AppResources.IdRes.item_touch_helper_previous_elevation) == null) {
                    // set elevation
                    Float originalElevation = ViewCompat.getElevation(contentView);
                    float newElevation = 1f + NotifUtils.maxElevation(recyclerView, contentView);
                    ViewCompat.setElevation(contentView, newElevation);
                    contentView.setTag(AppResources.IdRes.item_touch_helper_previous_elevation, originalElevation);
                }

                // Moving view
                ViewCompat.setTranslationX(contentView, dX);
                ViewCompat.setTranslationY(contentView, dY);
            }

            // Returns false for swipes so the caller's default drawing is skipped; other states
            // return true.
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
        ViewCompat.setAlpha(contentView, 1.0f);
        ViewCompat.setAlpha(leaveBehindView, 0.0f);

        // Together with the alphas above, this returns the row to rest: content visible and
        // opaque, leave-behind hidden and transparent.
        contentView.setVisibility(View.VISIBLE);
        leaveBehindView.setVisibility(View.INVISIBLE);

        ViewCompat.setTranslationX(contentView, 0);
        ViewCompat.setTranslationX(leaveBehindView, 0);

        // Returns true, so the caller's default clearing also runs.
        return runDefaultImpl;

    }


}
