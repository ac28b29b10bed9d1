package com.elrevik.diypi.adapter;

import android.view.View;

import widget.list.recycler.RecyclerList;

public class ViewHolder extends RecyclerList.ItemHolder {
    public ViewHolder(View itemView) {
        super(itemView);
    }

    public View getItemView() {
        return itemView;
    }
}
