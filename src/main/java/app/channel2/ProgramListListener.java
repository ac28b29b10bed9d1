/*
 * Handles a tap on a programme row by making it the selected programme at navigation level 3 and
 * redrawing the old and new rows. It then posts panel.ticker and calls scheduleDismiss, as the
 * channel tap handler does.
 */
package app.channel2;

import java.util.function.IntConsumer;

/**
 * A tap on a programme selects it and plays it live, plays it back or reserves it as ENTER does.
 */
public class ProgramListListener implements IntConsumer {
    private final ChannelPanel panel;

    public ProgramListListener(ChannelPanel panel) {
        this.panel = panel;
    }

    @Override
    public void accept(int position) {
        int old = ChannelPanel.progIndex;
        ChannelPanel.navLevel = 3;
        ChannelPanel.progIndex = position;
        panel.progAdapter.notifyItemChanged(old);
        panel.progAdapter.notifyItemChanged(position);
        panel.keyHeld = false;
        panel.handler.post(panel.ticker);
        panel.scheduleDismiss();
    }
}
