/*
 * Lists every group of a ChannelGroupList by name in one of two styles: style 0 for the province
 * list and any other value for the grid. The row matching provIndex or ccIndex is activated, and
 * it is selected while navLevel is 0 or 4 respectively. Binding sets no click listener;
 * ProvinceListListener calls onItemSelected instead.
 */
package app.channel2;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.channel.ChannelGroupList;

import com.elrevik.diypi.adapter.ViewHolder;
import com.xwtv.diyp.R;

import java.util.function.IntConsumer;

/**
 * A row per group name: the province list (style 0) or the grid of provinces (style 1).
 */
public class GroupAdapter extends RecyclerView.Adapter<ViewHolder> {
    private final Context context;
    private final ChannelGroupList groups;
    public int style;
    /** Takes the position of a tapped row. */
    public IntConsumer onItemSelected;

    public GroupAdapter(Context context, ChannelGroupList groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public int getItemCount() {
        // Includes the favourites group at position 0, so positions equal ChannelGroupList
        // indices.
        return groups.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_text, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TextView row = (TextView) holder.itemView;
        // The grid's cells are a quarter of 100dp wide.
        row.setTextSize(TypedValue.COMPLEX_UNIT_PX, style == 0 ? LayoutSizes.textSize : LayoutSizes.textSize / 2);
        // Grid cells drop left and right padding but keep top and bottom.
        if (style != 0) {
            row.setPadding(0, row.getPaddingTop(), 0, row.getPaddingBottom());
        }
        row.setText(groups.get(position).name);
        // Level 0 is the province list, level 4 the grid.
        boolean chosen = position == (style == 0 ? ChannelPanel.provIndex : ChannelPanel.ccIndex);
        row.setActivated(chosen);
        row.setSelected(chosen && ChannelPanel.navLevel == (style == 0 ? 0 : 4));
    }
}
