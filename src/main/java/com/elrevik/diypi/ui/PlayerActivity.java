/*
 * Plays streams in a VideoView and connects the channel panel to it. Lifecycle events and settings
 * rows go to every registered plugin that names this class as its host; that set is looked up
 * afresh from Dev2App on each use. openChannelPanel builds the panel once channel data exists,
 * lays it over the player and installs a PanelCallback. Through that callback the panel starts
 * live play, time-shifted play back and timed reservations, and each records the chosen indexes in
 * ChannelGroupList's static fields. The activity and panel sit in static fields so the panel and
 * background loaders can reach them.
 */
package com.elrevik.diypi.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.VideoView;

import app.channel.Channel2;
import app.channel.ChannelGroup;
import app.channel.ChannelGroupList;
import app.channel2.ChannelPanel;
import app.config.AppConfig;

import b.b.k.Toasts;

import com.elrevik.dev2.droid.Dev2App;
import com.elrevik.dev2.plugin.EnhancePlugin;
import com.elrevik.diypi.adapter.ViewHolder;
import com.elrevik.diypi.model.EpgItem;
import com.elrevik.diypi.plugin.internal.BasePlayerActivitySettingsPlugin;
import com.elrevik.diypi.settings.SettingOption;
import com.player.diyp2020.plugin.BenchMarkPlugin;
import com.player.views.RadioView;
import com.ralterix.UserCenterDialog;
import com.xwtv.diyp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import setting.MySettings;

import unnamed.crack;

/**
 * The full-screen player. OK opens the channel panel, MENU the settings menu.
 */
public class PlayerActivity extends Activity {
    /**
     * Set to the newest instance in onCreate so other classes can reach the running player.
     */
    public static PlayerActivity activity;
    /**
     * Null until openChannelPanel builds it; TelecastHotfix redraws the channel list through this
     * field.
     */
    public static ChannelPanel channelPanel;
    public TextView channelNameView;
    private VideoView videoView;
    private ViewGroup radioHolder;
    /**
     * Last url given to play, kept so replay can restart it; null before anything plays.
     */
    private String playingUrl;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The one pending reservation task, kept so a new reservation can cancel the previous one on
     * handler.
     */
    private Runnable reservation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // A panel belongs to the window it was built on.
        channelPanel = null;
        setContentView(R.layout.player);
        channelNameView = findViewById(R.id.channel_name);
        videoView = findViewById(R.id.video);
        radioHolder = findViewById(R.id.radio_holder);
        // Plugins are called after the views are looked up, so they can use them.
        for (BasePlayerActivitySettingsPlugin plugin : hostedPlugins()) {
            plugin.onCreated(this, savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (BasePlayerActivitySettingsPlugin plugin : hostedPlugins()) {
            plugin.onResumed(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (BasePlayerActivitySettingsPlugin plugin : hostedPlugins()) {
            plugin.onStopped(this);
        }
    }

    /**
     * Builds a new list on every call, keeping only BasePlayerActivitySettingsPlugin instances
     * whose host class is exactly PlayerActivity, in Dev2App's order; a subclass of this activity
     * would not match.
     */
    private List<BasePlayerActivitySettingsPlugin> hostedPlugins() {
        List<BasePlayerActivitySettingsPlugin> hosted = new ArrayList<>();
        for (EnhancePlugin plugin : Dev2App.plugins()) {
            if (plugin instanceof BasePlayerActivitySettingsPlugin
                    && ((BasePlayerActivitySettingsPlugin) plugin).getHostClass() == PlayerActivity.class) {
                hosted.add((BasePlayerActivitySettingsPlugin) plugin);
            }
        }
        return hosted;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Centre and Enter both open the panel and consume the key; keys other than these and MENU
        // get the default handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            ChannelPanel.openPanel(this);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showSettings();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The url is stored before starting, so replay restarts exactly what was last requested.
     */
    private void play(String url) {
        playingUrl = url;
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }

    /** Restarts the current stream. */
    public void replay() {
        if (playingUrl != null) {
            play(playingUrl);
        }
    }

    /** Opens the channel panel, building it once the channel data is in. */
    public void openChannelPanel() {
        if (channelPanel == null) {
            // With no channel list nothing is built or shown; a later call tries again.
            if (AppConfig.channelList == null) {
                return;
            }
            channelPanel = new ChannelPanel(this, new ChannelGroupList(this));
            // The callback is static on ChannelPanel, so play requests reach the activity that
            // built the newest panel.
            ChannelPanel.playerCallback = new PanelCallback(this);
            channelPanel.positionListener = (prov, chan) -> crack.puts("panel at " + prov + "," + chan);
            // The panel's view is laid over the whole player.
            addContentView(channelPanel.mainView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        channelPanel.showPopup();
        // Focus moves to the popup so D-pad keys reach the panel.
        channelPanel.popupView.requestFocus();
    }

    /** The panel closed: the player takes the keys back. */
    public static void onPanelClosed(PlayerActivity activity) {
        activity.findViewById(R.id.player_root).requestFocus();
    }

    /**
     * Sets the name label and lets the logo plugin update, if registered. Clearing radioHolder
     * first removes any RadioView when switching away from a radio group. A group whose name
     * contains 广播 gets a fresh RadioView, with TMRadioText set to the channel name before it is
     * built.
     */
    private void showChannel(Channel2 channel, ChannelGroup group) {
        channelNameView.setText(channel.name);
        BenchMarkPlugin benchMark = Dev2App.plugin(BenchMarkPlugin.class);
        if (benchMark != null) {
            benchMark.invoke(BenchMarkPlugin.METHOD_SET_TELEVISION, this);
        }
        radioHolder.removeAllViews();
        if (group.name.contains("广播")) {
            crack.TMRadioText = channel.name;
            radioHolder.addView(new RadioView(this));
        }
    }

    /** The time of HH:mm on the day of the panel's day tab (6 today). */
    static long programTime(int tab, String time) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, tab - 6);
        day.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
        day.set(Calendar.MINUTE, Integer.parseInt(time.substring(3, 5)));
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    private void showSettings() {
        final SettingOption[] options = {new SettingOption("断流控制", R.array.net_status_labels),
                new SettingOption("回看", R.array.showback_labels), new SettingOption("个人中心", 0)};
        String[] names = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            names[i] = options[i].name;
        }
        new AlertDialog.Builder(this).setTitle("设置").setItems(names, (dialog, which) -> {
            // An option with no child labels is taken as the user-centre entry; the third option
            // is built with resource 0 for this.
            if (options[which].getChildren().length == 0) {
                new UserCenterDialog(this).show();
            } else {
                showSetting(options[which]);
            }
        }).show();
    }

    private void showSetting(final SettingOption option) {
        // Each row is passed to every hosted plugin after the default view is made, so plugins can
        // mark the current choice.
        ArrayAdapter<String> rows = new ArrayAdapter<String>(this, R.layout.item_setting, option.getChildren()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                for (BasePlayerActivitySettingsPlugin plugin : hostedPlugins()) {
                    plugin.displaySetting(new ViewHolder(row), option, position);
                }
                return row;
            }
        };
        new AlertDialog.Builder(this).setTitle(option.name).setAdapter(rows, (dialog, which) -> {
            boolean handled = false;
            for (BasePlayerActivitySettingsPlugin plugin : hostedPlugins()) {
                // |= still calls every plugin after one has handled the click, and the result is
                // true if any did.
                handled |= plugin.onSettingClicked(option, which);
            }
            // The fallback runs only when no plugin took the click, and only for the 回看 option.
            // Row 0 turns it on and any other row turns it off, then a toast names the chosen
            // label.
            if (!handled && "回看".equals(option.name)) {
                MySettings.get().setShowback(which == 0);
                Toasts.INSTANCE.show("回看" + option.getChildName(which));
            }
        }).show();
    }

    /**
     * What the channel panel asks the player to do.
     */
    public static class PanelCallback implements ChannelPanel.PlayerCallback {
        public final PlayerActivity activity;

        public PanelCallback(PlayerActivity activity) {
            this.activity = activity;
        }

        /** Plays the channel's first url; a group with a password plays nothing. */
        public void playChannel(int prov, int chan) {
            // A group with a non-empty password returns before anything is recorded, so the
            // previous channel keeps playing and stays selected.
            ChannelGroup group = channelPanel.provinces.get(prov);
            if (!group.password.isEmpty()) {
                return;
            }
            Channel2 channel = group.channels.get(chan);
            // Only the first url is used; a channel with an empty url list throws here.
            activity.play(channel.urls.get(0));
            ChannelGroupList.selectedProvince = prov;
            ChannelGroupList.selectedChannel = chan;
            // false marks live play; playBack sets it true for time-shifted play.
            ChannelGroupList.restoring = false;
            activity.showChannel(channel, group);
        }

        /** Plays a past programme: the channel url with playseek=start-end. */
        public void playBack(int prov, int chan, int tab, int prog) {
            ChannelGroup group = channelPanel.provinces.get(prov);
            Channel2 channel = group.channels.get(chan);
            EpgItem item = channel.schedule.get(tab).get(prog);
            long start = programTime(tab, item.start);
            long end = programTime(tab, item.end);
            // A programme that crosses midnight ends the next day: start 23:00 and end 01:00 gets
            // 24 h added to the end.
            if (end < start) {
                end += 24 * 3600 * 1000L;
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
            String url = channel.urls.get(0);
            activity.play(url + (url.contains("?") ? "&" : "?") + "playseek=" + format.format(start) + "-" + format.format(end));
            ChannelGroupList.selectedProvince = prov;
            ChannelGroupList.selectedChannel = chan;
            ChannelGroupList.restoring = true;
            activity.showChannel(channel, group);
        }

        /** Stores the reservation and plays the channel when the programme starts. */
        public void reserve(final int prov, final int chan, int tab, int prog) {
            Channel2 channel = channelPanel.provinces.get(prov).channels.get(chan);
            EpgItem item = channel.schedule.get(tab).get(prog);
            // The reservation is stored first so it survives a restart; the task clears it again
            // when it fires.
            MySettings.get().setAppointment(prov, chan, tab, prog);
            Toasts.INSTANCE.show("已预约 " + channel.name + " " + item.start + " " + item.title);
            // Cancels any earlier pending task, so at most one reservation is posted at a time.
            activity.handler.removeCallbacks(activity.reservation);
            activity.reservation = () -> {
                MySettings.get().setAppointment(-1, -1, -1, -1);
                playChannel(prov, chan);
            };
            // The delay runs until the programme's start; a start already past gives 0, so the
            // channel plays at once. The task goes through playChannel, so a password group still
            // plays nothing.
            activity.handler.postDelayed(activity.reservation, Math.max(0, programTime(tab, item.start) - System.currentTimeMillis()));
        }
    }
}
