/*
 * Lays its children out as an evenly divided grid, with returnCount cells per line before
 * wrapping. In vertical orientation the lines are rows filled left to right, so returnCount is the
 * column count; otherwise the lines are columns filled top to bottom. onMeasure rounds the view's
 * size down to a whole number of cells and sizes each child to one cell. onLayout then places the
 * children, and can stretch a short last line across the full extent.
 */
package com.cyveza.libzfive.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.cyveza.libzfive.R;

public final class FloodView extends ViewGroup {
    View[] Buttons;
    /**
     * Each FloodView keeps the attributes of its own setup.
     */
    private boolean isVertical = true;
    private int returnCount = 3;
    private boolean fillLast = false;

    /**
     * setup is not called here, so this view keeps the default settings.
     */
    public FloodView(Context context) {
        super(context);
    }

    public FloodView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public FloodView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context, attrs);

    }

    /**
     * Reads orientation, cells per line and the last-line fill flag from the XML attributes,
     * defaulting to vertical, 3 and false. returnCount must be at least 1, since both layout
     * passes divide by it.
     */
    public void setup(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloodView);

        // orientation: 0 means vertical
        isVertical = a.getInt(R.styleable.FloodView_orientation, 0) == 0;
        returnCount = a.getInt(R.styleable.FloodView_returnCount, 3);
        fillLast = a.getBoolean(R.styleable.FloodView_fillLast, false);
        a.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Float division keeps a view with no children from throwing; the loop below then does
        // nothing.
        int actualRowCount = (int) Math.ceil((double) getChildCount() / returnCount);
        int cellWidth = (int) ((float) (r - l) / (isVertical ? returnCount : actualRowCount));
        int cellHeight = (int) ((float) (b - t) / (isVertical ? actualRowCount : returnCount));
        int remainder = getChildCount() % returnCount;
        int row = 0;
        int col = 0;

        for (int i = 0; i < getChildCount(); i++) {
            // With fillLast, the children after the last full line share the whole width or height
            // among themselves. For example, vertical with 7 children, returnCount 3 and 300 px
            // wide gives remainder 1, so child 6 gets a 300 px cell at column 0 of row 2 instead
            // of 100 px. When remainder is 0 no index qualifies, so the division by remainder
            // never runs.
            if ((getChildCount() - remainder <= i) && fillLast) {
                cellWidth = (int) ((float) (r - l) / (isVertical ? remainder : actualRowCount));
                cellHeight = (int) ((float) (b - t) / (isVertical ? actualRowCount : remainder));
            }
            if (isVertical) {
                col = (int) ((double) i % returnCount);
                row = (int) ((double) i / returnCount);
            } else {
                row = (int) ((double) i % returnCount);
                col = (int) ((double) i / returnCount);
            }

            getChildAt(i).layout(col * cellWidth, row * cellHeight, (col + 1) * cellWidth, (row + 1) * cellHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no children yet, one empty line is measured rather than dividing by zero.
        int actualRowCount = Math.max(1, (int) Math.ceil((double) getChildCount() / returnCount));
        int cellWidth = MeasureSpec.getSize(widthMeasureSpec) / (isVertical ? returnCount : actualRowCount);
        int cellHeight = MeasureSpec.getSize(heightMeasureSpec) / (isVertical ? actualRowCount : returnCount);

        // Each dimension is rounded down to an exact multiple of the cell count, so the cells tile
        // with no leftover pixels; for example, 301 px over 3 columns becomes 300.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (Math.floor((float) MeasureSpec.getSize(widthMeasureSpec) / (isVertical ? returnCount : actualRowCount))
                * (float) (isVertical ? returnCount : actualRowCount)), MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (Math.floor((float) MeasureSpec.getSize(heightMeasureSpec) / (isVertical ? actualRowCount : returnCount)) * (float) (isVertical ? actualRowCount : returnCount)), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Measure every child exactly so each one fills its grid cell
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        }
    }
}
