/*
 * Runs at process start. It publishes the application context, reads the Android ID into TMT,
 * derives the server and image base URLs from the server_url string, registers the EPG, network
 * status and logo plugins, then starts the watcher. These statics must be set before anything
 * reads them, such as MySettings.get or UserCenterDialog.
 */
package com.player.activity;

import android.content.Context;
import android.provider.Settings;

import com.elrevik.dev2.droid.Dev2App;
import com.elrevik.diypi.plugin.EpgLoadPlugin;
import com.elrevik.diypi.plugin.NetStatusPlugin;
import com.player.diyp2020.plugin.BenchMarkPlugin;
import com.watch;
import com.xwtv.diyp.R;

import unnamed.TMT;
import unnamed.crack;

/**
 * The app's start: context, device id, server settings, plugins and the watcher.
 */
public class MyApplication extends Dev2App {
    public static Context context;
    /**
     * Keeps startWatch to at most one call per process, even if onCreate runs again.
     */
    private static boolean watching;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        crack.TMDIYPContext = this;
        TMT.androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        crack.TMUrlHost = getString(R.string.server_url);
        // Image URLs are derived once here; changing TMUrlHost later does not update this.
        crack.TMUrlHostImg = crack.TMUrlHost + "/img/";
        initPlugins(new EpgLoadPlugin(), new NetStatusPlugin(), new BenchMarkPlugin());
        if (!watching) {
            watching = true;
            watch.startWatch();
        }
    }
}
