/*
 * A RecyclerView for the channel panel with three helpers: centring a row once pending layout is
 * done, reporting taps as child indexes, and keeping one child marked selected. The selected index
 * is remembered, so rows attached later get the right state.
 */
package com.player.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.function.IntConsumer;

/**
 * The panel's lists: centring a row, a row-tap listener and the selected row.
 */
public class RVListView extends RecyclerView {
    private IntConsumer tapListener;
    /**
     * -1 marks no row, so no child is selected.
     */
    private int focusPosition = -1;

    public RVListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Scrolls the row at position into the middle of the list. */
    public void scrollToCenter(int position) {
        // Posting defers the scroll until after the current layout pass.
        post(new ScrollTask(this, position));
    }

    /** Sets what a tap on a row does, given the row's position. */
    public void setOnItemClickListener(IntConsumer listener) {
        tapListener = listener;
    }

    /**
     * Matches against the indexes of the children attached now, setting or clearing each one so
     * only the matching child, if any, stays selected.
     */
    public void setCurrentFocusPosition(int position) {
        focusPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Children added after the last setCurrentFocusPosition take the remembered state here.
        child.setSelected(indexOfChild(child) == focusPosition);
        child.setOnClickListener(v -> {
            if (tapListener != null) {
                // The index is read at tap time, not when the child was added, so it gives the
                // child's current place.
                tapListener.accept(indexOfChild(v));
            }
        });
    }
}
