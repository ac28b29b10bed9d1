/*
 * Wraps an inflated row view for the adapters here and exposes it through getItemView.
 */
package com.elrevik.diypi.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ViewHolder extends RecyclerView.ViewHolder {
    public ViewHolder(View itemView) {
        super(itemView);
    }

    public View getItemView() {
        return itemView;
    }
}
