/*
 * Stores EPG JSON strings in the "epg" SharedPreferences file, keyed by the channel name and date
 * joined with a pipe.
 */
package com.elrevik.diypi.cache;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The EPG answers kept across restarts, by channel name and date.
 */
public class EpgLocalStore {
    private final SharedPreferences prefs;

    public EpgLocalStore(Application application) {
        prefs = application.getSharedPreferences("epg", Context.MODE_PRIVATE);
    }

    /** The stored JSON, or null. */
    public String get(String name, String date) {
        // Example: name "A" and date "d" read the key "A|d".
        return prefs.getString(name + "|" + date, null);
    }

    public void set(String name, String date, String json) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get sees the new JSON.
        prefs.edit().putString(name + "|" + date, json).apply();
    }
}
