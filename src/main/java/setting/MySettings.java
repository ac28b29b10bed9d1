/*
 * Wraps the private "settings" preferences for show-back, favourites, the single reservation and
 * the EPG source URLs. One shared instance is rebuilt whenever crack.TMDIYPContext changes, so
 * that context must be set before the first get. Writes use apply, which saves in the background,
 * while reads see the new value at once.
 */
package setting;

import android.content.Context;
import android.content.SharedPreferences;

import app.channel.Channel2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.crack;

/**
 * The player's settings, kept across restarts.
 */
public class MySettings {
    private static MySettings instance;
    private final Context context;
    private final SharedPreferences prefs;

    private MySettings(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** The store of the application's context. */
    public static synchronized MySettings get() {
        // Comparing the stored context catches a new application context and gives a store bound
        // to it; a null context fails in the constructor.
        if (instance == null || instance.context != crack.TMDIYPContext) {
            instance = new MySettings(crack.TMDIYPContext);
        }
        return instance;
    }

    /** Whether the programme guide and play back are shown. */
    public boolean isShowback() {
        // Defaults to on when never set.
        return prefs.getBoolean("showback", true);
    }

    public void setShowback(boolean showback) {
        prefs.edit().putBoolean("showback", showback).apply();
    }

    public boolean isChannelFavored(Channel2 channel) {
        // Favourites are keyed by channel name, so channels with the same name share the mark.
        return prefs.getStringSet("favorites", new HashSet<>()).contains(channel.name);
    }

    public void setFavoredChannel(Channel2 channel, boolean favored) {
        // Copied first because the set getStringSet returns must not be changed in place.
        Set<String> names = new HashSet<>(prefs.getStringSet("favorites", new HashSet<>()));
        if (favored) {
            names.add(channel.name);
        } else {
            names.remove(channel.name);
        }
        prefs.edit().putStringSet("favorites", names).apply();
    }

    /** Field n of the reservation: 1 province, 2 channel, 3 day tab, 4 programme; -1 when none. */
    public int getAppointment(int n) {
        // n is appended to the key, so only 1 to 4 hold stored fields; any other n reads -1.
        return prefs.getInt("appointment" + n, -1);
    }

    /** Stores the one reservation; all -1 clears it. */
    public void setAppointment(int province, int channel, int tab, int program) {
        // All four fields go in one edit, so they are saved together.
        prefs.edit().putInt("appointment1", province).putInt("appointment2", channel)
                .putInt("appointment3", tab).putInt("appointment4", program).apply();
    }

    /** The EPG source URLs, comma separated in the setting. */
    public List<String> getEpgUrl() {
        String urls = prefs.getString("epg_url", crack.TMUrlHost + "/epg");
        // When unset, the list holds just the server's /epg URL. split drops trailing empty parts,
        // so "a,b," gives two entries. The returned list can be changed by the caller.
        return new ArrayList<>(Arrays.asList(urls.split(",")));
    }
}
