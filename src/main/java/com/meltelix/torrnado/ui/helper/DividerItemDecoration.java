/*
 * Draws the theme's list divider drawable between the items of a RecyclerView that uses a
 * LinearLayoutManager, in either orientation. getItemOffsets reserves a gap the size of the
 * divider before each item past adapter position 0. onDraw paints the drawable into the gap before
 * each visible child after the first, plus one more after the last visible child. If the theme
 * supplies no divider, no space is reserved and nothing is drawn.
 */
package com.meltelix.torrnado.ui.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    /**
     * Fixed values with no setters: the first visible child never gets a divider before it, and
     * the last one always gets one after it.
     */
    private boolean drawFirstDivider = false;
    private boolean drawLastDivider = true;

    public DividerItemDecoration(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        // The TypedArray is pooled and must be recycled after reading; index 0 is listDivider, the
        // only attribute requested.
        a.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        if (divider == null) return;
        // The item at adapter position 0, and any view reported without a position (-1), gets no
        // gap.
        if (parent.getChildPosition(view) < 1) return;

        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            outRect.top = divider.getIntrinsicHeight();
        } else {
            outRect.left = divider.getIntrinsicWidth();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            super.onDraw(c, parent, state);
            return;
        }

        int dividerSize;
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;

        int orientation = getOrientation(parent);
        int childCount = parent.getChildCount();

        if (orientation == LinearLayoutManager.VERTICAL) {
            dividerSize = this.divider.getIntrinsicHeight();
            // In a vertical list the divider spans the width inside the padding; only its top and
            // bottom change per child.
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
        } else {
            dividerSize = this.divider.getIntrinsicWidth();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }

        int firstChild = drawFirstDivider ? 0 : 1;

        for (int i = firstChild; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            if (orientation == LinearLayoutManager.VERTICAL) {
                // Sits just above the child's top margin: a child with top 120, top margin 4 and a
                // divider 2 high gives bounds from 114 to 116.
                top = child.getTop() - params.topMargin - dividerSize;
                bottom = top + dividerSize;
            } else {
                left = child.getLeft() - params.leftMargin - dividerSize;
                right = left + dividerSize;
            }

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }

        // Drawn after the last visible child; with no children there is nothing to draw.
        if (drawLastDivider && childCount > 0) {
            View child = parent.getChildAt(childCount - 1);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            if (orientation == LinearLayoutManager.VERTICAL) {
                top = child.getBottom() + params.bottomMargin;
                bottom = top + dividerSize;
            } else {
                left = child.getRight() + params.rightMargin;
                right = left + dividerSize;
            }

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    private int getOrientation(RecyclerView parent) {
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return layoutManager.getOrientation();
        }
        // Only LinearLayoutManager and its subclasses are supported; any other layout manager ends
        // here.
        throw new IllegalStateException("DividerItemDecoration can only be used with a LinearLayoutManager.");
    }
}
