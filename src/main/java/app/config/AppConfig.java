/*
 * Static holder for values fetched from the server; ChannelGroupList reads channelList and writes
 * channelNumber.
 */
package app.config;

import app.channel.Channel2;
import app.channel.ChannelGroupList;

import java.util.ArrayList;

/**
 * What the watcher last fetched from the app's server.
 */
public class AppConfig {
    public static String channelList;
    public static String sign;
    public static String jwtKey;
    public static String province;
    public static int channelNumber;
    public static int channelCount;
    public static ChannelGroupList provinceGroups;
    public static ArrayList<Channel2> allChannels;
}
