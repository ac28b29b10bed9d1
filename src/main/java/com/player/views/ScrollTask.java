/*
 * Scrolls an RVListView so that the item at position sits vertically centred, using the item's
 * current layout bounds; it does nothing if that item has no laid-out view when the task runs.
 */
package com.player.views;

import android.view.View;

public class ScrollTask implements Runnable {
    public final RVListView listView;
    public final int position;

    public ScrollTask(RVListView listView, int position) {
        this.listView = listView;
        this.position = position;
    }

    @Override
    public void run() {
        int allHeight   = listView.getHeight();
        View               itemView     = listView.getLayoutManager().findViewByPosition(position);
        if (itemView != null) {
            int       top    = itemView.getTop();
            int       height = itemView.getHeight() / 2;
            int y      = top + height;
            // Here height already holds half the item height; with a list height of 600 and an
            // item top of 400 and height 100, y is 450 and the offset is 150, so the list scrolls
            // down 150 px.
            int offset = y - allHeight / 2;
            listView.scrollBy(0, offset);
        }
    }
}
