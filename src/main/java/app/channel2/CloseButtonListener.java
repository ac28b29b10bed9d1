/*
 * Handles the close button by returning the panel to its channel list and calling scheduleDismiss,
 * as the tap handlers here do.
 */
package app.channel2;

import android.view.View;

/**
 * The back panel's close button: back to the channel list.
 */
public class CloseButtonListener implements View.OnClickListener {
    private final ChannelPanel panel;

    public CloseButtonListener(ChannelPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View v) {
        panel.showChannelList();
        panel.scheduleDismiss();
    }
}
