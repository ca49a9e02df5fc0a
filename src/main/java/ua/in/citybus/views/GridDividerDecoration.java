/*
 * Item decoration for a RecyclerView whose divider comes from the theme's listDivider, read once
 * in the constructor. getItemOffsets reserves room below every item and splits the indent between
 * adjacent grid columns. onDraw then paints the divider into the space below each attached child.
 */
package ua.in.citybus.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider under each item, inset from the start by indent pixels, and
 * keeps the same gap between the columns of a grid.
 */
public class GridDividerDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private final int indent;

    public GridDividerDecoration(Context context, int orientation, int indent) {
        android.content.res.TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        // The theme may have no listDivider, in which case divider stays null and only the column
        // gaps remain.
        this.divider = a.getDrawable(0);
        a.recycle();
        this.indent = indent;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int height = divider != null ? divider.getIntrinsicHeight() : 0;
        // Any layout manager other than GridLayoutManager counts as one column, so plain lists get
        // no side offsets.
        int spanCount = parent.getLayoutManager() instanceof GridLayoutManager
                ? ((GridLayoutManager) parent.getLayoutManager()).getSpanCount() : 1;
        // Assumes each item takes one span; with 3 columns and an indent of 16, column 0 gets 0
        // left and 8 right, column 1 gets 8 and 8, and column 2 gets 8 and 0.
        int column = parent.getChildAdapterPosition(view) % spanCount;
        // getIntrinsicHeight returns -1 for drawables without a size, so the bottom offset is
        // clamped at 0.
        outRect.set(column > 0 ? indent / 2 : 0, 0, column < spanCount - 1 ? indent / 2 : 0, Math.max(height, 0));
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) return;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Draws from each child's laid-out bottom into the offset reserved below it; a child's
            // translation is not taken into account.
            int top = child.getBottom();
            divider.setBounds(child.getLeft() + indent, top, child.getRight(), top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
