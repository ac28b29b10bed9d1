/*
 * Lists one channel's programmes for the day tab captured when the adapter is built, so a later
 * tab change needs a new adapter. Each row shows start time and title. A reservation mark is added
 * when the stored appointment matches the current province, channel, tab and row. Otherwise a
 * playback mark is added for past programmes on a checked day. The highlight follows progIndex and
 * navLevel 3.
 */
package app.channel2;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.channel.Channel2;
import app.channel.EpgList;

import com.elrevik.diypi.adapter.ViewHolder;
import com.elrevik.diypi.model.EpgItem;
import com.xwtv.diyp.R;

import setting.MySettings;

/**
 * A row per programme of the channel on the day tab open when the adapter was made.
 */
public class ProgramAdapter extends RecyclerView.Adapter<ViewHolder> {
    private final Context context;
    private final Channel2 channel;
    /**
     * Captured at construction; counting and binding both use this copy, not the live tabIndex.
     */
    private final int tab = ChannelPanel.tabIndex;

    public ProgramAdapter(Context context, Channel2 channel) {
        this.context = context;
        this.channel = channel;
    }

    @Override
    public int getItemCount() {
        // A short or unloaded schedule shows no rows, so onBindViewHolder runs only when the tab
        // exists.
        return tab < channel.schedule.size() ? channel.schedule.get(tab).size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_text, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        EpgList day = channel.schedule.get(tab);
        EpgItem item = day.get(position);
        MySettings settings = MySettings.get();
        // Appointment slots 1 to 4 are compared with province, channel, tab and row, and all four
        // must match.
        boolean reserved = settings.getAppointment(1) == ChannelPanel.provIndex && settings.getAppointment(2) == ChannelPanel.chanIndex
                && settings.getAppointment(3) == tab && settings.getAppointment(4) == position;
        // Earlier tabs are past days, so every row there plays back. On today (6), only rows
        // before the one airing now play back, and later tabs never do. Example: with currentIndex
        // 5, rows 0 to 4 are playable.
        boolean playable = day.checked && (tab < 6 || tab == 6 && position < day.currentIndex());
        TextView row = (TextView) holder.itemView;
        row.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutSizes.textSize);
        // A reservation mark takes precedence over the playback mark.
        row.setText(item.start + " " + item.title + (reserved ? " [预约]" : playable ? " [回看]" : ""));
        boolean chosen = position == ChannelPanel.progIndex;
        row.setActivated(chosen);
        row.setSelected(chosen && ChannelPanel.navLevel == 3);
    }
}
