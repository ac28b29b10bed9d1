/*
 * Adds two name-dispatched operations to SpecialBenchMark, both of which call setBenchMark on an
 * icon view and react to the status it returns. One marks a channel-list row and the other marks
 * the player's current channel. Bits of hiddenChannel decide what is hidden: bit 0 hides the row's
 * name label, bit 1 hides the row's second label, and bit 2 hides the player icon. Incoming names
 * are compared against method(...) of each known name, and any other name falls through to the
 * superclass.
 */
package com.player.diyp2020.plugin;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;

import app.channel.Channel2;

import com.elrevik.diypi.plugin.SpecialBenchMark;
import com.elrevik.diypi.ui.PlayerActivity;
import com.elrevik.diypi.util.Utils;
import com.elrevik.diypi.widget.TextDrawable;
import com.xwtv.diyp.R;

public class BenchMarkPlugin extends SpecialBenchMark {
    public static final String METHOD_SET_TELEVISION = "setTelevision";

    @Override
    public Object invoke(String method, Object... arg) {
        // Arguments are positional (channel, view holder, adapter position), so a short array or a
        // wrong type throws ClassCastException or ArrayIndexOutOfBoundsException before any view
        // is touched.
        if (method("setBenchMark").equals(method)) {
            Channel2 channel2 = (Channel2) arg[0];
            String        name     = channel2.name;
            RecyclerView.ViewHolder holder   = (RecyclerView.ViewHolder) arg[1];
            int           position = (int) arg[2];

            if (!TextUtils.isEmpty(name)) {
                View icon = holder.itemView.findViewById(android.R.id.icon);
                if (icon instanceof ImageView) {
                    // Only status 1 is treated specially: with hiddenChannel 0b01 and status 1 the
                    // name becomes GONE, and any other status shows it again.
                    int        status = setBenchMark(((ImageView) icon), name, position);
                    TextView textView    = holder.itemView.findViewById(R.id.id013d);
                    boolean    hideName = status == 1 && (hiddenChannel & 0b1) != 0;
                    textView.setVisibility(hideName ? View.GONE : View.VISIBLE);
                    textView = holder.itemView.findViewById(R.id.id014b);
                    // The current visibility feeds the test, so a label that is already GONE stays
                    // GONE; this call can hide the second label but never reveal it.
                    if (textView != null)
                        textView.setVisibility(((status == 1) && (hiddenChannel & 0b10) != 0) || textView.getVisibility() == View.GONE ? View.GONE : View.VISIBLE);
                }
            }
            // Reports true whenever the name matches, even when the channel name is empty or the
            // row has no ImageView icon.
            return true;
        }

        if (method(METHOD_SET_TELEVISION).equals(method)) {
            PlayerActivity activity = (PlayerActivity) arg[0];
            ImageView icon      = activity.findViewById(android.R.id.icon);
            if (icon != null) {
                if ((hiddenChannel & 0b100) != 0) icon.setVisibility(View.GONE);
                else {
                    icon.setVisibility(View.VISIBLE);
                    // Passes -1 because the player view is not a list row; status 1 switches the
                    // ViewSwitcher to its second child, and every other status switches it to the
                    // first.
                    int           status           = setBenchMark(icon, activity.channelNameView.getText().toString(), -1);
                    View          viewSwitcher     = activity.findViewById(android.R.id.custom);
                    if (viewSwitcher instanceof ViewSwitcher) ((ViewSwitcher) viewSwitcher).setDisplayedChild(status == 1 ? 1 : 0);
                }
            }
            return true;
        }
        return super.invoke(method, arg);
    }

    @Override
    protected void setRandomDrawableSize(TextDrawable.Builder options) {
        // Keeps the generated drawable square at 36 dp on both sides, whatever the screen density.
        int size = Utils.dp2px(36);
        options.height(size).width(size);
    }

    @Override
    protected String method(String name) {
        return super.method(name);
    }
}
