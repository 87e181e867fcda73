/*
 * A Gallery used as a horizontal strip of rows. scrollToIndex brings a given row to the left edge
 * by selecting a row further right, which the gallery then centres.
 */
package com.calretro.busquerysystem.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class HorizontalListView extends Gallery {
    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Rows sit side by side: no overlap, none dimmed.
        setSpacing(0);
        setUnselectedAlpha(1f);
    }

    public int getChildWidth() {
        if (getChildCount() == 0)
            return 0;
        return getChildAt(0).getWidth();
    }

    // Scrolls so that row index is the first one shown (the gallery centres its selected row).
    public void scrollToIndex(int index) {
        int childWidth = getChildWidth();
        if (childWidth != 0)
            index += getWidth() / childWidth / 2;
        setSelection(Math.min(index, getCount() - 1));
    }
}
