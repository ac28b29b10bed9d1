/*
 * Binds one row per channel of a group. Whenever a channel's schedule is still empty, it calls
 * TelecastHotfix.hookEpg with it. It then shows the number and name, the title airing now from
 * today's list at index 6, and the favourite mark from MySettings. The row is highlighted by
 * chanIndex and navLevel 1, and long presses go to favoriteListener. When a BenchMarkPlugin is
 * registered in Dev2App, its invoke is called for the row.
 */
package app.channel2;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.channel.Channel2;
import app.channel.ChannelGroup;
import app.channel.EpgList;

import com.elrevik.dev2.droid.Dev2App;
import com.elrevik.diypi.adapter.ViewHolder;
import com.player.diyp2020.hotfix.TelecastHotfix;
import com.player.diyp2020.plugin.BenchMarkPlugin;
import com.xwtv.diyp.R;

import java.util.function.IntConsumer;

import setting.MySettings;

/**
 * A row per channel: logo, "number name", the programme airing now and the favourite mark.
 */
public class TelecastCellAdapter extends RecyclerView.Adapter<ViewHolder> {
    private final Context context;
    private final ChannelGroup group;
    /** Takes the position of a long-pressed row. */
    public IntConsumer favoriteListener;

    public TelecastCellAdapter(Context context, ChannelGroup group) {
        this.context = context;
        this.group = group;
    }

    @Override
    public int getItemCount() {
        return group.channels.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Channel2 channel = group.channels.get(position);
        // Repeated on every bind while the schedule stays empty; the size check below handles a
        // schedule that is still empty afterwards.
        if (channel.schedule.isEmpty()) {
            TelecastHotfix.hookEpg(channel);
        }
        View row = holder.itemView;
        TextView name = row.findViewById(R.id.id013d);
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutSizes.textSize);
        name.setText(channel.number + " " + channel.name);
        TextView now = row.findViewById(R.id.id014b);
        // Index 6 is today's tab, matching DayTabAdapter; schedules of 6 days or fewer have no
        // today, so the line is hidden.
        EpgList today = channel.schedule.size() > 6 ? channel.schedule.get(6) : null;
        if (today != null && !today.isEmpty()) {
            // currentIndex returns 0 when nothing has started yet, which is a valid index only
            // because the list is non-empty here.
            now.setText(today.get(today.currentIndex()).title);
            now.setVisibility(View.VISIBLE);
        } else {
            now.setVisibility(View.GONE);
        }
        // Read from MySettings at each bind, so redrawing a row after a favourite change is enough
        // to update the mark.
        row.findViewById(R.id.favorite).setVisibility(MySettings.get().isChannelFavored(channel) ? View.VISIBLE : View.GONE);
        boolean chosen = position == ChannelPanel.chanIndex;
        row.setActivated(chosen);
        row.setSelected(chosen && ChannelPanel.navLevel == 1);
        // Returning true consumes the long press even without a listener, so no click follows it.
        row.setOnLongClickListener(v -> {
            if (favoriteListener != null) {
                favoriteListener.accept(position);
            }
            return true;
        });
        // Looked up at every bind; with no such plugin registered, the logo view is left as it
        // was.
        BenchMarkPlugin benchMark = Dev2App.plugin(BenchMarkPlugin.class);
        if (benchMark != null) {
            benchMark.invoke("setBenchMark", channel, holder, position);
        }
    }
}
