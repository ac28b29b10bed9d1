/*
 * Drives PlayerActivity through key events and PanelCallback, with the channel list LIST loaded.
 * Pressing OK opens the channel panel only once a list exists. Playing, catch-up playback with
 * playseek ranges, timed reservations, the radio overlay and plugin-provided menu settings are
 * each checked against the video view's uri or the dialogs shown. setUp resets static selection
 * state and builds a fresh activity, and tearDown closes the server.
 */
package com.elrevik.diypi.ui;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_MENU;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import app.channel.Channel2;
import app.channel.ChannelGroupList;
import app.channel.EpgList;
import app.channel2.ChannelPanel;
import app.config.AppConfig;

import com.elrevik.dev2.droid.Dev2App;
import com.elrevik.diypi.model.EpgItem;
import com.elrevik.diypi.plugin.EpgLoadPlugin;
import com.elrevik.diypi.plugin.NetStatusPlugin;
import com.elrevik.diypi.ui.PlayerActivity.PanelCallback;
import com.player.activity.MyApplication;
import com.player.diyp2020.plugin.BenchMarkPlugin;
import com.xwtv.diyp.R;
import com.xwtv.diyp.TestServer;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import setting.MySettings;

import unnamed.crack;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private static final String U = "http://h/";
    // 0 收藏, 1 央视, 2 音乐广播, 3 加密 (password), 4 全国省份
    private static final String LIST = "央视,#genre#\nCCTV1," + U + "c1\nCCTV2," + U + "c2?id=2\nCCTV1," + U
            + "c1b\n音乐广播,#genre#\n经典音乐," + U + "r\n加密,#genre#,1234\nX," + U + "x\n";
    /**
     * Read before the TestServer is created, so it holds the host set at application start.
     */
    private String startHost;
    private TestServer server;
    private PlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        startHost = crack.TMUrlHost;
        server = new TestServer();
        AppConfig.channelList = null;
        ChannelGroupList.selectedProvince = 1;
        ChannelGroupList.selectedChannel = 0;
        ChannelGroupList.restoring = false;
        // Tab 6 is today's tab among the nine schedule tabs.
        ChannelPanel.savedTab = 6;
        crack.TMRadioText = null;
        activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void key(int code) {
        // Sends a full press, down then up, and then runs main-looper tasks already due.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(Duration.ZERO);
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private PanelCallback open() {
        AppConfig.channelList = LIST;
        key(KEYCODE_DPAD_CENTER);
        return new PanelCallback(activity);
    }

    private ShadowVideoView video() {
        return shadowOf((VideoView) activity.findViewById(R.id.video));
    }

    private String uri() {
        return video().getVideoURIString();
    }

    private EpgList day(int prov, int chan, int tab) {
        Channel2 channel = PlayerActivity.channelPanel.provinces.get(prov).channels.get(chan);
        // Pads the schedule to nine tabs so a test can fill a tab before any EPG arrives.
        while (channel.schedule.size() < 9) {
            channel.schedule.add(new EpgList());
        }
        return channel.schedule.get(tab);
    }

    private static String ymd(int days) {
        // Turns an ISO date into yyyyMMdd digits; for example, -1 gives yesterday.
        return LocalDate.now().plusDays(days).toString().replace("-", "");
    }

    /**
     * Opens the menu, picks an item and returns the dialog that choice opened.
     */
    private AlertDialog menu(int choice) {
        key(KEYCODE_MENU);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void appStartsAndOkOpensPanelWithData() {
        var app = RuntimeEnvironment.getApplication();
        assertSame(app, MyApplication.context);
        assertSame(app, crack.TMDIYPContext);
        assertEquals(app.getString(R.string.server_url), startHost);
        assertArrayEquals(new Object[]{EpgLoadPlugin.class, NetStatusPlugin.class, BenchMarkPlugin.class},
                Dev2App.plugins().stream().map(Object::getClass).toArray());
        assertSame(activity, PlayerActivity.activity);
        // OK without a channel list creates no panel.
        key(KEYCODE_DPAD_CENTER);
        assertNull(PlayerActivity.channelPanel);
        open();
        assertTrue(PlayerActivity.channelPanel.isPopupShowing());
        assertSame(activity.getWindow().getDecorView(), PlayerActivity.channelPanel.mainView.getRootView());
    }

    @Test
    public void playChannelAndReplay() {
        PanelCallback cb = open();
        ChannelGroupList.restoring = true;
        cb.playChannel(3, 0); // a group with a password plays nothing
        assertNull(uri());
        // Nothing was played, so restoring keeps its value.
        assertTrue(ChannelGroupList.restoring);
        cb.playChannel(1, 0);
        assertEquals(U + "c1", uri());
        assertEquals("CCTV1", activity.channelNameView.getText().toString());
        // A real play records the selection and clears restoring.
        assertEquals(asList(1, 0, false), asList(ChannelGroupList.selectedProvince,
                ChannelGroupList.selectedChannel, ChannelGroupList.restoring));
        ((VideoView) activity.findViewById(R.id.video)).stopPlayback();
        // replay restarts the last uri after playback was stopped.
        activity.replay();
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        assertEquals(U + "c1", uri());
    }

    @Test
    public void playBackSeeksOnTabDate() {
        PanelCallback cb = open();
        day(1, 0, 5).add(new EpgItem("20:00", "21:00", "新闻"));
        // Tab 5 is yesterday, so both ends of the playseek range use yesterday's date with HHmmss
        // times.
        cb.playBack(1, 0, 5, 0);
        assertEquals(U + "c1?playseek=" + ymd(-1) + "200000-" + ymd(-1) + "210000", uri());
        assertTrue(ChannelGroupList.restoring);
        // A query gets "&"; past midnight ends the next day.
        day(1, 1, 6).add(new EpgItem("23:30", "00:30", "夜"));
        cb.playBack(1, 1, 6, 0);
        assertEquals(U + "c2?id=2&playseek=" + ymd(0) + "233000-" + ymd(1) + "003000", uri());
    }

    @Test
    public void reservePlaysAtProgrammeStart() {
        PanelCallback cb = open();
        cb.playChannel(1, 1);
        // Five minutes ahead, rounded down to the minute.
        LocalDateTime start = LocalDateTime.now().withSecond(0).withNano(0).plusMinutes(5);
        // After 23:55 it starts on tomorrow's tab.
        int tab = start.toLocalDate().equals(LocalDate.now()) ? 6 : 7;
        String time = start.toLocalTime().toString();
        day(1, 0, tab).add(new EpgItem(time, time, "球赛"));
        // The appointment is stored as province, channel, tab and programme index in slots 1 to 4.
        cb.reserve(1, 0, tab, 0);
        MySettings s = MySettings.get();
        assertEquals(asList(1, 0, tab, 0), asList(s.getAppointment(1), s.getAppointment(2), s.getAppointment(3),
                s.getAppointment(4)));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("CCTV1"));
        // At 3 minutes the second channel still plays. Past the programme start, CCTV1 takes over
        // and slot 1 is reset to -1.
        idle(Duration.ofMinutes(3));
        assertEquals(U + "c2?id=2", uri());
        idle(Duration.ofMinutes(3));
        assertEquals(U + "c1", uri());
        assertEquals(-1, s.getAppointment(1));
    }

    @Test
    public void radioShownAndHidden() {
        PanelCallback cb = open();
        ViewGroup holder = activity.findViewById(R.id.radio_holder);
        cb.playChannel(2, 0);
        // A channel in the radio group shows an overlay with its name; playing a TV channel
        // empties the holder.
        assertEquals("经典音乐", crack.TMRadioText);
        assertEquals("正在收听：经典音乐", ((TextView) holder.findViewById(R.id.id019a)).getText().toString());
        cb.playChannel(1, 0);
        assertEquals(0, holder.getChildCount());
    }

    @Test
    public void menuSettingsThroughPlugins() {
        key(KEYCODE_MENU);
        assertArrayEquals(new String[]{"断流控制", "回看", "个人中心"},
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        AlertDialog net = menu(0);
        // The net status setting offers ten choices.
        assertEquals(10, shadowOf(net).getItems().length);
        shadowOf(net).clickOnItem(1);
        assertEquals("已开启断流控制: 30K 5秒后重载", ShadowToast.getTextOfLatestToast());
        ListView list = menu(0).getListView();
        // Reopening the dialog shows the chosen option marked in 『』.
        assertEquals("『30K 5秒』", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        // The second menu entry, 回看, turns showback off with its option 1.
        shadowOf(menu(1)).clickOnItem(1);
        assertFalse(MySettings.get().isShowback());
    }

    @Test
    public void closedPanelReopensOnOk() {
        open();
        // Only the popup is dismissed, so OK shows the existing panel again.
        PlayerActivity.channelPanel.popup.dismiss();
        key(KEYCODE_DPAD_CENTER);
        assertTrue(PlayerActivity.channelPanel.isPopupShowing());
    }
}
