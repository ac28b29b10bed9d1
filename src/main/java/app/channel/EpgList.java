/*
 * Holds one day's EpgItems and finds the one airing now by comparing HH:mm strings with the device
 * clock.
 */
package app.channel;

import com.elrevik.diypi.model.EpgItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One day's programmes in airing order.
 */
public class EpgList extends ArrayList<EpgItem> {
    /** Set when the channel's stream can be played back, so past programmes are playable. */
    public boolean checked;

    /**
     * The index of the programme airing now: the last one whose start time is not after now, 0
     * when there is none.
     */
    public int currentIndex() {
        // Zero-padded HH:mm strings sort in time order, e.g. "09:30" before "10:00", so plain
        // string comparison works as long as start uses the same format.
        String now = new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date());
        int index = 0;
        for (int i = 0; i < size(); i++) {
            // The scan never stops early, so starts must be in airing order for the last match to
            // be the current one.
            if (get(i).start.compareTo(now) <= 0) {
                index = i;
            }
        }
        return index;
    }
}
