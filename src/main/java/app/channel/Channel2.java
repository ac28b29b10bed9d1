/*
 * Holds one channel's display name and number, its stream urls in the order they were added, and
 * its per-day programme lists.
 */
package app.channel;

import java.util.ArrayList;

/**
 * One channel of a group: its urls in play order and one EpgList per day tab (9 tabs, 6 today).
 */
public class Channel2 {
    public String name;
    public String number;
    public ArrayList<String> urls = new ArrayList<>();
    public ArrayList<EpgList> schedule = new ArrayList<>();
    public boolean hasEpg;
}
