/*
 * A named group of channels with an optional password, filled by ChannelGroupList.
 */
package app.channel;

import java.util.ArrayList;

public class ChannelGroup {
    public String name;
    /** Empty for an open group. */
    public String password = "";
    public ArrayList<Channel2> channels = new ArrayList<>();
}
