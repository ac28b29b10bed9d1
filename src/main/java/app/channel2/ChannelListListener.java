/*
 * Handles a tap on a channel row. It moves the panel's static selection to that channel at
 * navigation level 1 and redraws the old and new rows. It then posts panel.ticker on panel.handler
 * and calls scheduleDismiss.
 */
package app.channel2;

import java.util.function.IntConsumer;

/**
 * A tap on a channel selects it and plays it as ENTER does.
 */
public class ChannelListListener implements IntConsumer {
    private final ChannelPanel panel;

    public ChannelListListener(ChannelPanel panel) {
        this.panel = panel;
    }

    @Override
    public void accept(int position) {
        int old = ChannelPanel.chanIndex;
        ChannelPanel.navLevel = 1;
        ChannelPanel.chanIndex = position;
        // Both rows are redrawn so the old one loses its highlight; TelecastCellAdapter reads
        // chanIndex and navLevel while binding.
        panel.chanAdapter.notifyItemChanged(old);
        panel.chanAdapter.notifyItemChanged(position);
        // Outside the normal province mode, the position is also saved as savedCcChannel.
        if (ChannelPanel.provinceMode != ChannelPanel.PROVINCE_MODE_NORMAL) {
            ChannelPanel.savedCcChannel = position;
            ChannelPanel.playedInCc = 1;
        } else {
            ChannelPanel.playedInCc = 0;
        }
        panel.keyHeld = false;
        panel.handler.post(panel.ticker);
        panel.scheduleDismiss();
    }
}
