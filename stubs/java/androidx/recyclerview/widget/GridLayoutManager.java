/*
 * Stand-in for androidx's GridLayoutManager, which no registry reachable here serves: a layout
 * manager of the RecyclerList stand-in that puts a number of rows side by side.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;

import widget.list.recycler.RecyclerList;

public class GridLayoutManager extends RecyclerList.LayoutManager {
    public GridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    }

    /** Sets the span count. */
    public void j(int spanCount) {
        span = Math.max(1, spanCount);
    }
}
