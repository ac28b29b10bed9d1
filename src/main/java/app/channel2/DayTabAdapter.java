/*
 * Shows nine day tabs ending two days after today. Each position is offset from today by position
 * minus 6, and every tab except today is labelled with its weekday. The highlight follows
 * ChannelPanel.tabIndex and navLevel 2, and taps go to onTabSelected.
 */
package app.channel2;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrevik.diypi.adapter.ViewHolder;
import com.xwtv.diyp.R;

import java.util.Calendar;
import java.util.function.IntConsumer;

/**
 * The 9 day tabs: 6 is today, the others are named by weekday.
 */
public class DayTabAdapter extends RecyclerView.Adapter<ViewHolder> {
    /**
     * Ordered to match Calendar.DAY_OF_WEEK, which runs from Sunday at 1 to Saturday at 7, hence
     * the minus 1 below.
     */
    private static final String[] WEEKDAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
    private final Context context;
    /** Takes the position of a tapped tab. */
    public IntConsumer onTabSelected;

    public DayTabAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return 9;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_text, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Calendar day = Calendar.getInstance();
        // Example: on a Wednesday, position 4 moves back two days and shows 周一, while position 8
        // moves ahead two days and shows 周五.
        day.add(Calendar.DAY_OF_MONTH, position - 6);
        TextView row = (TextView) holder.itemView;
        row.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutSizes.textSize);
        row.setText(position == 6 ? "今天" : WEEKDAYS[day.get(Calendar.DAY_OF_WEEK) - 1]);
        // activated marks the chosen tab, and selected is added only while navigation is on the
        // tab level 2.
        boolean chosen = position == ChannelPanel.tabIndex;
        row.setActivated(chosen);
        row.setSelected(chosen && ChannelPanel.navLevel == 2);
        // The listener is set again on each bind, so a recycled row reports its current position.
        row.setOnClickListener(v -> {
            if (onTabSelected != null) {
                onTabSelected.accept(position);
            }
        });
    }
}
