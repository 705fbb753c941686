/*
 * Lets items be swiped left or right to dismiss them, and paints the area revealed behind the item
 * while it moves. For either direction it fills the swiped-out strip with the background color and
 * draws a delete icon that slides in from the edge. Once the swipe passes the icon, it also draws
 * a clipped label, and the item view fades as it travels. Finished swipes and moves go to the
 * ItemTouchHandler as adapter positions, and clearView restores full opacity. Icons, paints,
 * padding and text are made once in the constructor and reused on every frame.
 */
package org.solveto.notif.ui;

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
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import org.solveto.notif.R;

public class SwipeDeleteCallback extends ItemTouchHelper.Callback {
    final Context context;
    Resources resources;

    Rect textBounds = new Rect();

    Bitmap leftIcon;
    Bitmap rightIcon;
    int leftIconWidth;
    int leftIconHeight;
    int rightIconWidth;
    int rightIconHeight;

    Paint leftBackgroundPaint;
    Paint rightBackgroundPaint;
    Paint iconPaint;
    Paint leftRevealPaint;
    Paint rightRevealPaint;
    Paint textPaint;


    int textPadding;
    int leftTextThreshold;
    int rightTextThreshold;
    private final ItemTouchHandler handler;

    String leftText;
    String rightText;


    public SwipeDeleteCallback(Context context, ItemTouchHandler handler) {
        this.context = context;
        this.handler =  handler;

        this.resources = this.context.getResources();

        // Both sides load the same icon, color and text resources, but each side keeps its own
        // fields.
        this.leftIcon =  BitmapFactory.decodeResource(this.resources, R.drawable.ic_delete_48px);
        this.rightIcon =  BitmapFactory.decodeResource(this.resources, R.drawable.ic_delete_48px);

        this.leftIconWidth = leftIcon.getWidth();
        this.leftIconHeight = leftIcon.getHeight();
        this.rightIconWidth = rightIcon.getWidth();
        this.rightIconHeight = rightIcon.getHeight();

        this.leftBackgroundPaint = new Paint();
        this.rightBackgroundPaint = new Paint();
        this.iconPaint = new Paint();
        this.leftRevealPaint = new Paint();
        this.rightRevealPaint = new Paint();
        this.textPaint = new Paint();

        int leftBgColor = resources.getColor(R.color.red_700);
        int rightBgColor = resources.getColor(R.color.red_700);
        leftBackgroundPaint.setColor(leftBgColor);
        rightBackgroundPaint.setColor(rightBgColor);
        leftRevealPaint.setColor(leftBgColor);
        rightRevealPaint.setColor(rightBgColor);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The dp values are converted to pixels and truncated. For example, at density 2.0 the
        // padding is 32 px and the text size 44 px.
        textPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics);
        int textSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, metrics);

        textPaint.setTextSize(textSizePx);
        int fontCol = resources.getColor(R.color.grey_50);
        textPaint.setColor(fontCol);

        // text starts right after the icon and its padding
        leftTextThreshold = textPadding + leftIconWidth;
        rightTextThreshold = textPadding + rightIconWidth;

        this.leftText = context.getString(R.string.dismiss);
        this.rightText = context.getString(R.string.dismiss);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled () {
        return true;
    }


    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Every item gets no drag directions and both horizontal swipe directions.
        return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder src, RecyclerView.ViewHolder dest) {
        // A move between different view types is refused and never reaches the handler.
        if (src.getItemViewType() != dest.getItemViewType()) {
            return false;
        }

        handler.onItemMove(src.getAdapterPosition(), dest.getAdapterPosition());
        return true;
    }


    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        handler.onItemSwiped(viewHolder.getAdapterPosition(), direction, viewHolder);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        int height = itemView.getHeight();

        // Icon opacity grows with the square of the distance measured in paddings, divided by 32.
        // For example, with padding 32 and dX 96: 3² / 32 = 0.28, giving alpha 71. It reaches full
        // at about 5.66 paddings.
        float alphaIconFraction = (float) Math.pow( Math.abs(dX) / textPadding, 2.0) / 32;
        // The cell fraction is (|dX| / width)² × 4, so the item is fully transparent at half its
        // width. For example, with width 1000 and dX 250 the fraction is 0.25, which gives view
        // alpha 0.75 and reveal alpha 63.
        float alphaCellFraction = (float) Math.pow( Math.abs(dX) / itemView.getWidth(), 2.0) * 4;

        // The item's opacity is set on every call, also in non-swipe states, and clearView sets it
        // back to 1.
        ViewCompat.setAlpha(itemView, 1 - alphaCellFraction);
        int alphaCell = toAlpha(alphaCellFraction);
        int alphaIcon = toAlpha(alphaIconFraction);

        iconPaint.setAlpha(alphaIcon);

        // Non-swipe states get only the default drawing.
        if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            return;
        }

        // draw reveal
        if (dX > 0) {
            leftRevealPaint.setAlpha(alphaCell);
            c.drawRect(dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), leftRevealPaint); // area under the item
            c.drawRect(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom(), leftBackgroundPaint); // swiped area to colorize

            // The icon trails the swipe edge by one padding until it settles one padding from the
            // left. For example, with padding 32 and icon width 96: dX 100 gives min(-28, 32) =
            // -28, and dX 200 gives 32.
            float iconLeft = Math.min(dX - textPadding - leftIconWidth, textPadding);
            float iconTop = itemView.getTop() + (height / 2) - (leftIconHeight / 2);
            c.drawBitmap(leftIcon, iconLeft, iconTop, iconPaint);


            // txt
            if (dX > leftTextThreshold) { // start display text when icon asmost fading out:
                c.save();
                int textBaseY = itemView.getTop() + (height / 2) + (textBounds.height() / 2);
                // Text alpha starts at (2)² / 32 = 0.125, i.e. 31, when the threshold is crossed,
                // and reaches full about 3.66 paddings beyond it.
                float alphaTextFraction = (float) Math.pow( Math.abs((dX - leftTextThreshold + textPadding * 2)) / textPadding, 2.0) / 32;
                int alphaText = toAlpha(alphaTextFraction);
                textPaint.setAlpha(alphaText);
                textPaint.getTextBounds(leftText, 0, leftText.length(), textBounds);
                // The clip limits the text to the revealed strip, so it is uncovered gradually as
                // the swipe grows. restore then removes the clip.
                c.clipRect(leftTextThreshold, itemView.getTop(), dX, itemView.getBottom());
                c.drawText(leftText, leftTextThreshold, textBaseY, textPaint);
                c.restore();
            }
        } else {
            // devX is the moved item's right edge when dX is negative. For example, width 1000 and
            // dX -300 give 700.
            float devX = itemView.getWidth() + dX;
            rightRevealPaint.setAlpha(alphaCell);

            c.drawRect(itemView.getLeft(), itemView.getTop(), devX, itemView.getBottom(), rightRevealPaint); // area under the item
            c.drawRect(devX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), rightBackgroundPaint); // swiped area to colorize

            // The icon follows the swipe edge one padding inside it, but never sits closer to the
            // right edge than one padding. For example, with width 1000, padding 32 and icon width
            // 96: devX 700 gives max(732, 872) = 872.
            float iconLeft = Math.max(textPadding + devX, itemView.getWidth() - textPadding - rightIconWidth);
            float iconTop = itemView.getTop() + (height / 2) - rightIconHeight / 2;
            c.drawBitmap(rightIcon, iconLeft, iconTop, iconPaint);

            if (-dX > rightTextThreshold) {// start display text when icon asmost fading out:
                c.save();
                int textOffset = itemView.getTop() + (height / 2) + (textBounds.height() / 2);
                float alphaTextFraction = (float) Math.pow( Math.abs(-dX - rightTextThreshold + textPadding * 2) / textPadding, 2.0) / 32;
                int alphaText = toAlpha(alphaTextFraction);
                 textPaint.setAlpha(alphaText);
                textPaint.getTextBounds(rightText, 0, rightText.length(), textBounds);


                c.clipRect(devX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                // The text's left edge is the width minus the threshold, the text width and half a
                // padding, so the label ends just before the icon area.
                int textOffsetLeft = itemView.getWidth() - rightTextThreshold - textBounds.width() - textPadding / 2;
                c.drawText(rightText, textOffsetLeft, textOffset, textPaint);
                c.restore();
            }
        }

        // super applies the item view's own translation after the background has been painted.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    protected int toAlpha(float fraction) {
        // Fractions above 1 are capped at 255. The fractions come from squares, so they are never
        // negative.
        return Math.min((int) (255 * fraction), 255);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // super runs first, and then the fading applied in onChildDraw is undone.
        ViewCompat.setAlpha(viewHolder.itemView, 1);
    }
}
