/*
 * Builds the player's group list from the text in AppConfig.channelList, with the favourites group
 * always at index 0. The current group, the current channel and the playback flag are kept in
 * static fields that the panel code reads and writes. getCurrentGroup and getCurrentProgram
 * resolve those indices against this list, and ChannelPanel.savedTab picks the day.
 */
package app.channel;

import android.content.Context;

import app.channel2.ChannelPanel;
import app.config.AppConfig;

import java.util.ArrayList;

import setting.MySettings;

/**
 * The player's groups. The selection is static so that it outlives the panel.
 */
public class ChannelGroupList extends ArrayList<ChannelGroup> {
    /** 1 is the first group after the favourites. */
    public static int selectedProvince = 1;
    /**
     * Index into the current group's channels; getCurrentProgram checks it against that group's
     * size before using it.
     */
    public static int selectedChannel;
    /** True while a past programme is played back. */
    public static boolean restoring;

    public ChannelGroupList() {
    }

    /**
     * "收藏" first, then the groups of AppConfig.channelList. A line "group,#genre#" starts a group
     * (a third field is its password), a line "name,url" adds a channel, and a name repeated in
     * the same group adds its url. Channels are numbered from 1, and AppConfig.channelNumber is
     * left at the number the next channel would get.
     */
    public ChannelGroupList(Context context) {
        ChannelGroup favorites = new ChannelGroup();
        favorites.name = "收藏";
        add(favorites);
        int number = 1;
        ChannelGroup group = null;
        // A null list becomes one empty line, which is skipped, so only the favourites group
        // remains.
        String list = AppConfig.channelList == null ? "" : AppConfig.channelList;
        for (String line : list.split("\n")) {
            String[] fields = line.trim().split(",");
            if (fields.length < 2 || fields[0].isEmpty()) {
                continue;
            }
            if (fields[1].equals("#genre#")) {
                group = new ChannelGroup();
                group.name = fields[0];
                if (fields.length > 2) {
                    group.password = fields[2];
                }
                add(group);
                continue;
            }
            // Channel lines that come before the first genre line have no group and are dropped.
            if (group == null) {
                continue;
            }
            Channel2 channel = null;
            // New channels are added only when no match exists, so names are unique within a group
            // and this loop finds at most one match.
            for (Channel2 c : group.channels) {
                if (c.name.equals(fields[0])) {
                    channel = c;
                }
            }
            if (channel == null) {
                channel = new Channel2();
                channel.name = fields[0];
                // Numbering runs across all groups and only new names use a number. Example: two
                // groups of 3 channels get numbers 1 to 6 and leave channelNumber at 7.
                channel.number = Integer.toString(number++);
                group.channels.add(channel);
                // The favourites group holds the same Channel2 objects, so urls added by later
                // lines show up there as well.
                if (MySettings.get().isChannelFavored(channel)) {
                    favorites.channels.add(channel);
                }
            }
            channel.urls.add(fields[1]);
        }
        AppConfig.channelNumber = number;
    }

    public ChannelGroup getCurrentGroup() {
        // Index 0 is the favourites group, so the default of 1 is the first parsed group;
        // selectedProvince must be below size() or get throws.
        return get(selectedProvince);
    }

    /** The selected channel's programmes on ChannelPanel.savedTab, or an empty list. */
    public EpgList getCurrentProgram() {
        ArrayList<Channel2> channels = getCurrentGroup().channels;
        if (selectedChannel >= 0 && selectedChannel < channels.size()) {
            ArrayList<EpgList> schedule = channels.get(selectedChannel).schedule;
            // A schedule with no entry for savedTab, including an empty one, yields a fresh empty
            // EpgList that is not stored anywhere.
            if (ChannelPanel.savedTab < schedule.size()) {
                return schedule.get(ChannelPanel.savedTab);
            }
        }
        return new EpgList();
    }
}
