/*
 * Drives the channel panel through PlayerActivity under Robolectric. It presses D-pad keys on the
 * popup and checks the static navigation state, list rows and toasts. Every test starts from the
 * same channel list, a selection on CN's third channel and a clock fixed near midday, so a fixed
 * day schedule splits into aired, airing and later programmes. Fake time moves only through idle,
 * except where real EPG loader threads run.
 */
package app.channel2;

import static android.view.KeyEvent.*;
import static app.channel.ChannelGroupList.*;
import static app.channel2.ChannelPanel.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.os.Looper;
import android.view.*;
import android.widget.TextView;

import app.channel.*;
import app.config.AppConfig;
import com.elrevik.diypi.model.EpgItem;
import com.elrevik.diypi.ui.PlayerActivity;
import com.xwtv.diyp.R;
import com.xwtv.diyp.TestServer;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import setting.MySettings;

@RunWith(RobolectricTestRunner.class)
public class ChannelPanelTest {
    /**
     * Short names for key codes, so key sequences read as arrows.
     */
    static final int UP = KEYCODE_DPAD_UP, DN = KEYCODE_DPAD_DOWN, LT = KEYCODE_DPAD_LEFT, RT = KEYCODE_DPAD_RIGHT, OK = KEYCODE_ENTER;
    final TimeZone zone = TimeZone.getDefault();
    TestServer server;
    PlayerActivity act;
    ChannelPanel p;

    @Before
    public void setUp() throws Exception {
        // Local time ~12:30 at any hour: 00:00 has aired, 12:00 airs now, 23:00 is later.
        long utcMinute = System.currentTimeMillis() / 60000 % 1440;
        // 750 minutes is 12:30. At 03:10 UTC, utcMinute is 190, and the offset of 560 minutes puts
        // local time at 12:30.
        TimeZone.setDefault(new SimpleTimeZone((int) (750 - utcMinute) * 60000, "T"));
        server = new TestServer();
        // The panel's state lives in statics, so each test resets it: province 1, channel 2 is
        // CCTV3, and tab 6 is today.
        selectedProvince = 1;
        selectedChannel = 2;
        restoring = false;
        savedTab = 6;
        savedCcIndex = 0;
        // Panel index 0 is the favourites group, so CN, TV and PW are provinces 1 to 3; PW has a
        // password and the one channel X.
        AppConfig.channelList = "CN,#genre#\nCCTV1,http://a/1\nCCTV2,http://a/2\nCCTV3,http://a/3\n"
                + "TV,#genre#\nHN,http://b/1\nPW,#genre#,123\nX,http://c/1";
    }

    @After
    public void tearDown() {
        server.close();
        TimeZone.setDefault(zone);
    }

    /**
     * Runs main-looper tasks due within ms of fake time; idle(0) runs only those already due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void open() {
        if (act == null) {
            // The activity is built once per test; later calls only send the centre key again to
            // reopen the panel.
            act = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        }
        act.onKeyDown(KEYCODE_DPAD_CENTER, new KeyEvent(ACTION_DOWN, KEYCODE_DPAD_CENTER));
        p = PlayerActivity.channelPanel;
        idle(0);
    }

    void keys(int... codes) {
        for (int c : codes) {
            // Both down and up go to the popup, since some actions happen on release, and 50 ms of
            // fake time passes after each key.
            p.popupView.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, c));
            p.popupView.dispatchKeyEvent(new KeyEvent(ACTION_UP, c));
            idle(50);
        }
    }

    /** navLevel, provIndex, chanIndex, tabIndex, progIndex. */
    static String at() {
        return navLevel + "," + provIndex + "," + chanIndex + "," + tabIndex + "," + progIndex;
    }

    /** Every day of each channel: 00:00 a, 12:00 b, 23:00 c. */
    static void sched(ChannelGroup g) {
        EpgList d = new EpgList();
        d.add(new EpgItem("00:00", "06:00", "a"));
        d.add(new EpgItem("12:00", "18:00", "b"));
        d.add(new EpgItem("23:00", "23:59", "c"));
        for (Channel2 c : g.channels) {
            c.schedule.clear();
            c.schedule.addAll(Collections.nCopies(9, d));
        }
    }

    static String text(ViewGroup list, int row) {
        View v = list.getChildAt(row);
        // A row is either a TextView itself or holds one with id id013d.
        return ((TextView) (v instanceof TextView ? v : v.findViewById(R.id.id013d))).getText().toString();
    }

    String played() {
        // An empty name means nothing has been played since the activity started.
        return act.channelNameView.getText() + "," + selectedProvince + "," + selectedChannel;
    }

    @Test
    public void okOpensAtPlayingChannelKeysMove() throws Exception {
        // Every requested day gets one all-day programme, fetched by the real EPG loader threads.
        server.answer("/epg", 200, "{\"epg_data\":[{\"start\":\"00:00\",\"end\":\"23:59\",\"title\":\"全\"}]}");
        open();
        assertEquals("0,1,2,6,0", at());
        assertTrue(p.provList.getChildAt(1).isActivated() && p.chanList.getChildAt(2).isActivated());
        EpgList today = p.provinces.get(1).channels.get(2).schedule.get(6);
        // Waits up to 250 rounds of 20 ms for the loader to fill today's tab, running posted
        // main-thread work each round.
        for (int i = 0; i < 250 && today.isEmpty(); i++) {
            idle(0);
            Thread.sleep(20);
        }
        // Level 0 shows no programmes even after data has arrived.
        assertEquals(0, p.progList.getChildCount());
        keys(DN);
        // Channel numbers run on across groups: HN follows CCTV1 to CCTV3 as 4.
        assertEquals("4 HN", text(p.chanList, 0));
        keys(UP, RT, DN);
        assertEquals("1,1,0", at().substring(0, 5));
        keys(UP);
        assertEquals("1,1,2,6,0 00:00 全", at() + " " + text(p.progList, 0));
    }

    @Test
    public void rightOpensDaysLeftGoesBack() {
        open();
        sched(p.provinces.get(1));
        keys(RT, RT);
        // Two RIGHTs reach the day tabs and show the back panel; tab 6 is labelled today, and an
        // aired programme carries the play-back mark.
        assertTrue(p.backPanel.isShown());
        assertEquals("今天", text(p.tabList, 6));
        assertEquals("00:00 a [回看]", text(p.progList, 0));
        keys(RT, UP, RT, DN);
        assertEquals("3,1,2,5,1", at());
        // Each LEFT records the level and whether the back panel shows. From level 3 it goes to 2
        // and then 1 with the panel shown; the next LEFT at level 1 hides the panel, and the last
        // goes to level 0.
        String levels = "";
        for (int i = 0; i < 4; i++) {
            keys(LT);
            levels += navLevel + (p.backPanel.isShown() ? "+" : "-");
        }
        assertEquals("2+1+1-0-", levels);
    }

    @Test
    public void enterPlaysLiveBackOrReserves() {
        open();
        sched(p.provinces.get(1));
        // OK on a channel plays it live: UP from channel 2 gives CCTV2 at 1,1.
        keys(RT, UP, OK);
        assertEquals("CCTV2,1,1", played());
        // At about 12:30 the 00:00 programme has aired, so OK plays it back and sets restoring.
        keys(RT, RT, RT, UP, OK);
        assertTrue(restoring);
        // 12:00 is airing, so OK plays live again.
        keys(DN, OK);
        assertFalse(restoring);
        // 23:00 is still ahead, so OK reserves it and the row gets the reservation mark.
        keys(DN, OK);
        assertEquals("已预约 CCTV2 23:00 c", getTextOfLatestToast());
        assertEquals("23:00 c [预约]", text(p.progList, 2));
    }

    @Test
    public void provinceGridPlaysAndReopens() {
        String list = AppConfig.channelList;
        // A second list builds the province groups, and the main list is restored before opening
        // so the regular groups stay as set up.
        AppConfig.channelList = "BJ,#genre#\nBA,http://p/0\nSH,#genre#\nDF,http://p/1\nXW,http://p/2";
        AppConfig.provinceGroups = new ChannelGroupList(null);
        // Removing index 0 leaves the grid with BJ and SH, with SH at row 1.
        AppConfig.provinceGroups.remove(0);
        AppConfig.channelList = list;
        open();
        keys(DN, DN, DN);
        assertEquals("SH", text(p.ccList, 1));
        keys(RT, DN, RT, DN);
        assertEquals("3 XW", text(p.chanList, 1));
        keys(OK);
        // The province groups come after the three regular ones, at index 4.
        assertEquals("XW,4,1", played());
        p.popup.dismiss();
        open();
        // Reopening restores level 1, province 4, channel 1 and grid entry SH, with the grid
        // shown.
        assertEquals("1,4,1,0,0 1 SH true", at() + " " + ccIndex + " " + p.currentGroup.name + " " + p.ccList.isShown());
        // SH's saved channel 1 is clamped for the one-channel BJ, on RIGHT from the grid and on reopening.
        keys(LT, UP, RT, OK);
        assertEquals("BA,4,0", played());
        keys(LT, DN, RT, DN, LT, UP, LT);
        p.popup.dismiss();
        open();
        keys(OK);
        // After moving away and reopening, OK still plays BA, and the saved grid channel is 0.
        assertEquals("BA,4,0 0", played() + " " + savedCcChannel);
    }

    @Test
    public void menuOrHoldTogglesFavourite() {
        open();
        // MENU on a channel toggles its favourite, stored in settings and shown in group 0.
        keys(RT, KEYCODE_MENU);
        Channel2 c = p.provinces.get(1).channels.get(2);
        assertEquals("CCTV3已收藏", getTextOfLatestToast());
        assertTrue(MySettings.get().isChannelFavored(c) && p.provinces.get(0).channels.contains(c));
        // Holding OK for 700 ms toggles the favourite back instead of playing; played shows that
        // nothing was started.
        p.popupView.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, OK));
        idle(700);
        p.popupView.dispatchKeyEvent(new KeyEvent(ACTION_UP, OK));
        assertEquals("CCTV3已取消收藏", getTextOfLatestToast());
        assertFalse(MySettings.get().isChannelFavored(c) || p.provinces.get(0).channels.contains(c));
        assertEquals(",1,2", played());
    }

    @Test
    public void closesAfter10sButtonsAndTaps() {
        open();
        // The panel closes 10 s after the last key. A key at 9 s restarts the count, so the panel
        // is open 9 s after it and closed 10.1 s after it.
        idle(9000);
        keys(DN);
        idle(9000);
        assertTrue(p.isPopupShowing());
        idle(1100);
        assertFalse(p.isPopupShowing());
        open();
        // The buttons open and close the back panel. Tapping a channel plays it, and tapping an
        // aired programme plays it back.
        p.openButton.performClick();
        assertTrue(p.backPanel.isShown());
        p.closeButton.performClick();
        assertFalse(p.backPanel.isShown());
        p.provList.getChildAt(2).performClick();
        p.chanList.getChildAt(0).performClick();
        idle(100);
        assertEquals("HN,2,0", played());
        sched(p.provinces.get(2));
        p.openButton.performClick();
        p.progList.getChildAt(0).performClick();
        idle(100);
        assertTrue(restoring);
    }

    @Test
    public void pastDaysPlayBackLaterReserveTabsStop() {
        open();
        sched(p.provinces.get(1));
        // Tab 5 is yesterday, when everything has aired, so OK on its third programme plays back.
        keys(RT, RT, RT, UP, RT, DN, DN, OK);
        assertTrue(restoring);
        // Tab 7 is tomorrow, so even 00:00 lies ahead and is reserved; the stored day tab is 7.
        keys(LT, DN, DN, RT, OK);
        assertEquals("已预约 CCTV3 00:00 a", getTextOfLatestToast());
        assertEquals(7, MySettings.get().getAppointment(3));
        // From tab 7, seven UPs reach 0 and the eighth stays there; from 0, nine DOWNs stop at 8,
        // so day tabs do not wrap.
        keys(LT, UP, UP, UP, UP, UP, UP, UP, UP);
        assertEquals(0, tabIndex);
        keys(DN, DN, DN, DN, DN, DN, DN, DN, DN);
        assertEquals(8, tabIndex);
    }

    @Test
    public void passwordGroupOneEntryNoFavourite() {
        open();
        keys(DN, DN);
        // A password group lists one placeholder row instead of its channels.
        assertEquals("1 * 请输入密码", p.chanList.getChildCount() + " " + text(p.chanList, 0));
        // MENU and OK on the placeholder show no toast, set no favourite and play nothing.
        keys(RT, KEYCODE_MENU, OK);
        assertNull(getTextOfLatestToast());
        assertFalse(MySettings.get().isChannelFavored(p.provinces.get(3).channels.get(0)));
        assertEquals(",1,2", played());
    }
}
