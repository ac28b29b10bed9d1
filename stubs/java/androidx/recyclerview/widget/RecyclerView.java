/*
 * Stand-in for androidx's RecyclerView, which no registry reachable here serves. A small working
 * list with only the members the app calls: every row is created and bound (no recycling), stacked
 * in rows of the layout manager's span.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private LayoutManager layoutManager;
    private int contentHeight;
    /** How far the rows are scrolled up; rows keep their tops relative to the list's own top. */
    private int offset;
    private int pendingPosition = -1;
    /** A new adapter's rows are bound again at the next layout, as a RecyclerView binds them there. */
    private boolean bindPending;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LayoutManager());
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.list = null;
        this.adapter = adapter;
        if (adapter != null) adapter.list = this;
        rebuild();
        bindPending = true;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        layoutManager.list = this;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    @SuppressWarnings("unchecked")
    void rebuild() {
        removeAllViews();
        holders.clear();
        int count = adapter == null ? 0 : adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            holders.add(holder);
            addView(holder.itemView);
            adapter.onBindViewHolder(holder, i);
        }
    }

    @SuppressWarnings("unchecked")
    void rebind(int start, int count) {
        if (adapter == null) return;
        if (adapter.getItemCount() != holders.size()) {
            rebuild();
            return;
        }
        for (int i = Math.max(0, start); i < Math.min(holders.size(), start + count); i++) {
            adapter.onBindViewHolder(holders.get(i), i);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (bindPending) {
            bindPending = false;
            rebind(0, holders.size());
        }
        int span = layoutManager.span;
        boolean fixed = MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY;
        int width = MeasureSpec.getSize(widthSpec);
        int childWidth = fixed ? MeasureSpec.makeMeasureSpec(width / span, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int widest = 0;
        int rowHeight = 0;
        contentHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            widest = Math.max(widest, child.getMeasuredWidth());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (i % span == span - 1 || i == getChildCount() - 1) {
                contentHeight += rowHeight;
                rowHeight = 0;
            }
        }
        setMeasuredDimension(fixed ? width : resolveSize(widest * span, widthSpec), resolveSize(contentHeight, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int span = layoutManager.span;
        int columnWidth = (r - l) / span;
        offset = Math.max(0, Math.min(offset, contentHeight - (b - t)));
        int top = -offset;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = (i % span) * columnWidth;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (i % span == span - 1) {
                top += rowHeight;
                rowHeight = 0;
            }
        }
        if (pendingPosition >= 0) {
            layoutManager.scrollToPosition(pendingPosition);
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        int moved = Math.max(0, Math.min(offset + y, contentHeight - getHeight())) - offset;
        offset += moved;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetTopAndBottom(-moved);
        }
        invalidate();
    }

    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        /** The list that shows the rows. */
        RecyclerView list;

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        /** Rebinds the row at position. */
        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1);
        }

        /** Rebinds every row, creating or dropping rows when the count changed. */
        public final void notifyDataSetChanged() {
            if (list != null) list.rebuild();
        }

        /** Rebinds count rows from start. */
        public final void notifyItemRangeChanged(int start, int count) {
            if (list != null) list.rebind(start, count);
        }
    }

    /** Lays rows out top to bottom, span rows side by side. */
    public static class LayoutManager {
        RecyclerView list;
        protected int span = 1;

        public View findViewByPosition(int position) {
            return list == null || position < 0 || position >= list.getChildCount() ? null : list.getChildAt(position);
        }

        /** Scrolls so that the row at position is the first one shown. */
        public void scrollToPosition(int position) {
            View row = findViewByPosition(position);
            if (row != null && list.getHeight() > 0) {
                list.pendingPosition = -1;
                list.scrollBy(0, row.getTop());
            } else {
                list.pendingPosition = position;
            }
        }
    }
}
