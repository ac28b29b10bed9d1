/*
 * Watches download throughput while the player activity runs and replays the stream when
 * throughput stays below a chosen rate for a chosen number of ticks. The chosen level is an index
 * into limitMap, picked from a settings option and saved in Storage. applyTrafficLimit is the one
 * place that sets the level, resets the byte baseline and starts or cancels the tick loop. The
 * loop is a self-rescheduling main-thread Handler message that handleMessage processes about once
 * a second; onStopped cancels it and onResumed restarts it.
 */
package com.elrevik.diypi.plugin;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Point;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;

import b.b.k.Toasts;

import com.elrevik.diypi.adapter.ViewHolder;
import com.elrevik.diypi.plugin.internal.BasePlayerActivitySettingsPlugin;
import com.elrevik.diypi.settings.SettingOption;
import com.elrevik.diypi.storage.Storage;
import com.elrevik.diypi.ui.PlayerActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetStatusPlugin extends BasePlayerActivitySettingsPlugin implements Handler.Callback {
    public static final String PLUGIN_NAME = "Shw.NetStatus";

    /**
     * Maps a setting index from 1 to 9 to a Point whose x is the minimum kilobytes per tick and
     * whose y is the number of low ticks allowed. Index 0 has no entry and means off.
     */
    private final Map<Integer, Point> limitMap = new HashMap<>();
    /**
     * Uses the same setting index as limitMap, with entry 0 as the off choice; the toast reads its
     * label from here.
     */
    private final List<String> limitLabels = Arrays.asList("关闭重载", "30K 5秒", "30K 10秒", "30K 15秒",
        "50K 5秒", "50K 10秒", "50K 15秒", "70K 5秒", "70K 10秒", "70K 15秒");
    private Handler handler;
    private Point limit;
    private long lastRxBytes;
    private boolean stopped;
    private int limitIndex;
    private int lowSpeedTicks;

    public NetStatusPlugin() {
        super();
        limitMap.put(1, new Point(30, 5));
        limitMap.put(2, new Point(30, 10));
        limitMap.put(3, new Point(30, 15));
        limitMap.put(4, new Point(50, 5));
        limitMap.put(5, new Point(50, 10));
        limitMap.put(6, new Point(50, 15));
        limitMap.put(7, new Point(70, 5));
        limitMap.put(8, new Point(70, 10));
        limitMap.put(9, new Point(70, 15));
        setHostClass(PlayerActivity.class);
    }

    @Override
    public String pluginName() {
        return PLUGIN_NAME;
    }

    private void applyTrafficLimit(int targetIndex, boolean toast) {
        // Any index without an entry, whether 0 or outside 1 to 9, yields null and turns the watch
        // off.
        limit = limitMap.get(targetIndex);
        // Cancelling any pending tick first keeps a single loop running when the level changes.
        handler.removeMessages(4131);
        if (limit == null) {
            limitIndex = 0;
            lastRxBytes = 0L;
            if (toast)
                Toasts.INSTANCE.show("已关闭断流重载");
        } else {
            limitIndex = targetIndex;
            // The baseline is the current device-wide received byte count, so the first tick
            // measures only traffic after this point.
            lastRxBytes = TrafficStats.getTotalRxBytes();
            handler.sendEmptyMessageDelayed(4131, 1024L);
            if (toast)
                Toasts.INSTANCE.show("已开启断流控制: " + limitLabels.get(targetIndex) + "后重载");
        }
        // The stored index is what onCreated restores the next time the activity is created.
        Storage.putInt(storageKey("index"), limitIndex);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void displaySetting(ViewHolder holder, SettingOption setting, int index) {
        String name = setting.name;
        if (TextUtils.isEmpty(name))
            return;
        if (!"断流控制".equals(name))
            return;
        int selectedColor = Color.parseColor("#FF00D2FF");
        int deselectedColor = Color.parseColor("#E6FFFFFF");
        // Only the option named 断流控制 is styled. The row at the active index gets brackets around
        // its child name and the highlight colour; other rows only get the plain colour and keep
        // whatever text they already have.
        boolean shouldHighlight = limitIndex == index;
        TextView v = (TextView)holder.getItemView();
        if (shouldHighlight) {
            v.setText("『" + setting.getChildName(index) + "』");
            v.setTextColor(selectedColor);
        } else {
            v.setTextColor(deselectedColor);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 4131) {
            PlayerActivity host = getHost();
            Point c = limit;
            if (c != null && host != null && !stopped) {
                long totalRxBytes = TrafficStats.getTotalRxBytes();
                long receivedRxBytes = totalRxBytes - lastRxBytes;
                // The byte delta is divided as an integer: with limit (30, 5), 30,719 bytes is 29
                // KB and counts as a low tick, while 30,720 bytes is 30 KB and does not.
                boolean shouldIncLowLimit = (receivedRxBytes / 1024L < c.x);
                // Any tick at or above the threshold resets the streak, so only consecutive low
                // ticks count.
                lowSpeedTicks = shouldIncLowLimit ? lowSpeedTicks + 1 : 0;
                // Replays on the tick after y low ticks: with y = 5 the sixth consecutive slow
                // second triggers it, and the streak then restarts from zero.
                if (lowSpeedTicks > c.y) {
                    host.replay();
                    lowSpeedTicks = 0;
                }
                lastRxBytes = totalRxBytes;
                // Rescheduling happens only inside this check, so clearing limit, losing the host
                // or stopping ends the loop.
                handler.sendEmptyMessageDelayed(4131, 1000L);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onSettingClicked(SettingOption setting, int index) {
        if ("断流控制".equals(setting.name)) {
            applyTrafficLimit(index, true);
            return true;
        }
        return super.onSettingClicked(setting, index);
    }

    @Override
    public void onCreated(PlayerActivity host, Bundle savedInstanceState) {
        super.onCreated(host, savedInstanceState);
        init(host);
        // The handler must exist before applyTrafficLimit runs, because that method removes and
        // posts messages on it.
        handler = new Handler(Looper.getMainLooper(), this);
        int index = Storage.getInt(storageKey("index"), 0);
        applyTrafficLimit(index, false);
    }

    @Override
    public void onResumed(PlayerActivity host) {
        super.onResumed(host);
        stopped = false;
        if (limitIndex > 0) {
            // lastRxBytes is not reset here, so the first tick after resume counts bytes received
            // while stopped. The tick onCreated scheduled is replaced, so one loop runs.
            handler.removeMessages(4131);
            handler.sendEmptyMessageDelayed(4131, 1000L);
        }
    }

    @Override
    public void onStopped(PlayerActivity host) {
        super.onStopped(host);
        // The flag also makes a tick that is already being handled skip its work and not
        // reschedule.
        stopped = true;
        handler.removeMessages(4131);
    }
}
