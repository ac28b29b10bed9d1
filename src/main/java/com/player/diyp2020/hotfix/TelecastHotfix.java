/*
 * Fills in what the channel panel shows in the background, then repaints the channel list on the
 * main thread. Logos are fetched one after another on a new thread. Programme guides are fetched
 * per channel on a shared two-thread pool, and each day's result is added on the main looper, so
 * the lists the adapters read change only there. Both do nothing when their plugin is not
 * registered.
 */
package com.player.diyp2020.hotfix;

import android.os.Handler;
import android.os.Looper;

import app.channel.Channel2;
import app.channel.ChannelGroup;
import app.channel.EpgList;
import app.channel2.ChannelPanel;

import com.elrevik.dev2.droid.Dev2App;
import com.elrevik.dev2.plugin.EnhancePlugin;
import com.elrevik.diypi.model.Channel;
import com.elrevik.diypi.model.EpgItem;
import com.elrevik.diypi.plugin.EpgLoadPlugin;
import com.elrevik.diypi.ui.PlayerActivity;
import com.player.diyp2020.plugin.BenchMarkPlugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the channel panel's logos and programme guide in the background.
 */
public class TelecastHotfix {
    /**
     * List changes and redraws are posted here so the adapter sees them on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Two channels load at a time, within the EPG plugin's smallest request limit. */
    private static final ExecutorService epgLoader = Executors.newFixedThreadPool(2);

    /** Fetches every channel's logo into the logo plugin's cache, then redraws the channel list. */
    public static void preloadAllBenchMark(List<ChannelGroup> groups) {
        final BenchMarkPlugin plugin = Dev2App.plugin(BenchMarkPlugin.class);
        if (plugin == null) {
            return;
        }
        // Names are copied on the calling thread, so the worker never walks the groups themselves.
        final List<String> names = new ArrayList<>();
        for (ChannelGroup group : groups) {
            for (Channel2 channel : group.channels) {
                names.add(channel.name);
            }
        }
        new Thread(() -> {
            boolean fetched = false;
            for (String name : names) {
                // |= keeps fetching after the first success; the list is redrawn only if at least
                // one fetch returned true.
                fetched |= plugin.fetchBenchMark(name);
            }
            if (fetched) {
                mainHandler.post(TelecastHotfix::redrawChannels);
            }
        }).start();
    }

    /**
     * Gives the channel its 9 day tabs (today-6 .. today+2) at once and fills them in the
     * background through the EPG plugin.
     */
    public static void hookEpg(final Channel2 channel) {
        final EnhancePlugin plugin = Dev2App.plugin(EpgLoadPlugin.class);
        // A non-empty schedule means the channel was hooked already, so each channel loads at most
        // once.
        if (plugin == null || !channel.schedule.isEmpty()) {
            return;
        }
        // The nine empty tabs are added at once, so schedule.get(0..8) works before data arrives;
        // tab i is today-6+i, as in PlayerActivity.programTime.
        for (int i = 0; i < 9; i++) {
            channel.schedule.add(new EpgList());
        }
        epgLoader.execute(() -> {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, -6);
            for (int i = 0; i < 9; i++) {
                try {
                    // Polls every 100 ms until the plugin accepts another request; an interrupt
                    // ends the task and leaves the remaining tabs empty.
                    while (!Boolean.TRUE.equals(plugin.invoke(null, EpgLoadPlugin.METHOD_CAN_EXECUTE))) {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                Channel request = new Channel(channel.name);
                // The request Channel collects one date's guide and is read afterwards; a null
                // list leaves that tab empty.
                plugin.invoke(null, EpgLoadPlugin.METHOD_LOAD_EPG, request, format.format(day.getTime()), true);
                final List<EpgItem> items = request.getEpgs();
                // Copied because the posted lambda needs an effectively final index.
                final int tab = i;
                if (items != null) {
                    mainHandler.post(() -> channel.schedule.get(tab).addAll(items));
                }
                // Advanced after each request, so i=0 asks for today-6 and i=8 for today+2.
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            // Posted after all the per-day additions, so the handler's order runs them first and
            // one redraw shows all nine days.
            mainHandler.post(TelecastHotfix::redrawChannels);
        });
    }

    private static void redrawChannels() {
        // If the panel or its channel adapter does not exist yet, nothing is redrawn.
        ChannelPanel panel = PlayerActivity.channelPanel;
        if (panel != null && panel.chanAdapter != null) {
            panel.chanAdapter.notifyDataSetChanged();
        }
    }
}
