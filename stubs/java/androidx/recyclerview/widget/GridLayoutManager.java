/*
 * Stand-in for androidx's GridLayoutManager, which no registry reachable here serves: a layout
 * manager of the RecyclerView stand-in that puts a number of rows side by side.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    public GridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    }

    /** Sets the span count. */
    public void setSpanCount(int spanCount) {
        span = Math.max(1, spanCount);
    }
}
