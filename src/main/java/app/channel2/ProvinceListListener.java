/*
 * Handles a tap on a province row by setting navigation level 0 and passing the position to the
 * province adapter's onItemSelected, which must be set before any tap arrives.
 */
package app.channel2;

import java.util.function.IntConsumer;

/**
 * A tap on a province selects it as the province adapter does.
 */
public class ProvinceListListener implements IntConsumer {
    private final ChannelPanel panel;

    public ProvinceListListener(ChannelPanel panel) {
        this.panel = panel;
    }

    @Override
    public void accept(int position) {
        ChannelPanel.navLevel = 0;
        panel.provAdapter.onItemSelected.accept(position);
    }
}
