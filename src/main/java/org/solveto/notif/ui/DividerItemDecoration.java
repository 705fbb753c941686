/*
 * Draws a divider below each visible child of a RecyclerView (vertical) or right of each child
 * (horizontal), and reserves the same space after every item through the item offsets. The
 * drawable comes from the theme's listDivider attribute or from the caller, and its size is never
 * less than one dp. The constructor resolves the drawable, and init then computes that one-dp
 * floor before setDivider reads it. setOrientation then checks the direction, and onDraw and
 * getItemOffsets both branch on the stored value.
 */
package org.solveto.notif.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable divider;

    private int orientation;
    private int defaultSize;

    private int dividerWidth;
    private int dividerHeight;

    private Context context;

    /**
     * Default divider will be used
     */
    public DividerItemDecoration(Context context, int orientation) {
        this.context = context;
        // ATTRS has a single entry, so index 0 is listDivider. The typed array is recycled as soon
        // as the drawable has been taken from it.
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        final Drawable style = styledAttributes.getDrawable(0);
        styledAttributes.recycle();

        init(orientation, style);
    }

    /**
     * Custom divider will be used
     */
    public DividerItemDecoration(Context context, int orientation, Drawable divider) {
        this.context = context;
        init(orientation, divider);
    }

    private void init(int orientation, Drawable divider) {
        //density
        defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());

        setDivider(divider);
        setOrientation(orientation);
    }

    public void setDivider(Drawable drawable) {
        divider = drawable;
        // Drawables without an intrinsic size, such as plain colors, report -1 here, and the max
        // below turns that into defaultSize.
        dividerWidth = divider.getIntrinsicWidth();
        dividerHeight = divider.getIntrinsicHeight();

        dividerWidth = Math.max(defaultSize, dividerWidth);
        dividerHeight = Math.max(defaultSize, dividerHeight);
    }

    public void setOrientation(int orientation) {
        // Only the two LinearLayoutManager constants are accepted, and any other value is rejected
        // before it is stored.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(canvas, parent);
        } else {
            drawHorizontal(canvas, parent);
        }
    }

    public void drawVertical(Canvas canvas, RecyclerView parent) {
        // The divider spans the parent's width inside its horizontal padding, so it lines up with
        // padded content.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts past the child's bottom margin and is dividerHeight tall, filling
            // the gap that getItemOffsets reserves. For example, a child ending at 200 with margin
            // 8 and height 3 gets a divider from 208 to 211.
            final int dTop = child.getBottom() + layoutParams.bottomMargin;
            final int dBottom = dTop + dividerHeight;
            divider.setBounds(left, dTop, right, dBottom);
            divider.draw(canvas);
        }
    }

    public void drawHorizontal(Canvas canvas, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // This mirrors drawVertical: the divider starts after the right margin and spans the
            // parent's height inside its vertical padding.
            final int dLeft = child.getRight() + layoutParams.rightMargin;
            final int dRight = dLeft + dividerWidth;
            divider.setBounds(dLeft, top, dRight, bottom);
            divider.draw(canvas);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Only the trailing edge gets an offset, so the first item has no gap before it and
            // the last item still has one after it.
            outRect.set(0, 0, 0, dividerHeight);
        } else {
            outRect.set(0, 0, dividerWidth, 0);
        }
    }
}
