/*
 * Reads and writes ints in the "storage" SharedPreferences through MyApplication.context, fetching
 * the preferences on each call.
 */
package com.elrevik.diypi.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.player.activity.MyApplication;

/**
 * Plugin values kept across restarts.
 */
public class Storage {
    private static SharedPreferences prefs() {
        return MyApplication.context.getSharedPreferences("storage", Context.MODE_PRIVATE);
    }

    public static void putInt(String key, int value) {
        // apply updates memory at once and writes to disk in the background, so a following getInt
        // sees the new value.
        prefs().edit().putInt(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }
}
