/*
 * Tests how `watch` refreshes data in the background, using a TestServer. refreshData fetches
 * /diyp/data, whose body is encrypted JSON. It stores the channel list, sign, jwt key and province
 * text in AppConfig, then rebuilds AppConfig.provinceGroups and the open channel panel's province
 * entry. Other tests cover startWatch's repeated fetches and status checks, checkVpn, logToFile
 * and ChannelGroupList numbering. AppConfig, ChannelGroupList, PlayerActivity and TMT hold static
 * state that survives between tests, so reset() restores it before each one. refresh() also idles
 * the main looper, because panel changes only show up after that.
 */
package com;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import app.channel.Channel2;
import app.channel.ChannelGroup;
import app.channel.ChannelGroupList;
import app.channel2.ChannelPanel;
import app.config.AppConfig;

import com.elrevik.diypi.ui.PlayerActivity;
import com.player.myfunc;
import com.ralterix.UpgradeHelper;
import com.xwtv.diyp.TestServer;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import setting.MySettings;
import unnamed.TMT;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    /**
     * One genre header and two channels. With this list, a bare province array is numbered from 3,
     * since channels 1 and 2 are taken.
     */
    private static final String CHLIST = "g,#genre#\nX,x1\nY,y1";
    /**
     * A appears twice in P, and B appears in both P and Q, so the expected output shows urls
     * merged within and across provinces. Single quotes are swapped for double quotes only to keep
     * the literal readable.
     */
    private static final String PROV = ("[{'name':'P','channels':[{'name':'A','url':'u1'},{'name':'B','url':'u2'},"
            + "{'name':'A','url':'u3'}]},{'name':'Q','channels':[{'name':'B','url':'u4'},{'name':'C','url':'u5'}]}]")
            .replace('\'', '"');

    @Before
    public void reset() {
        // The chained assignment sets both counters to 0. The fixed android id is what the request
        // query must carry, as in ?androidid=wa-01.
        AppConfig.channelNumber = ChannelGroupList.selectedChannel = 0;
        AppConfig.provinceGroups = null;
        PlayerActivity.channelPanel = null;
        ChannelGroupList.selectedProvince = 1;
        TMT.androidId = "wa-01";
    }

    /** A null sign leaves "Sign" out. */
    private static String data(String chlist, String sign, String province) throws Exception {
        // The JSON mixes \n and \r\n and ends with a newline, so the client must parse loose
        // whitespace. A null sign drops the whole "Sign" member, not just its value.
        String json = "{\n\"chlist\": " + JSONObject.quote(chlist) + (sign == null ? "" : ",\r\n\"Sign\": \"" + sign
                + "\"") + ",\n\"jwtkey\": \"k1\",\n\"province\": " + JSONObject.quote(province) + "\n}\n";
        // AES in ECB mode with PKCS5 padding. The key is the UTF-8 bytes of a fixed string.
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("xwtv.diyp.data16".getBytes(UTF_8), "AES"));
        // The MIME encoder breaks lines every 76 characters and a BOM is prepended, so refreshData
        // has to strip both before decrypting.
        return "\uFEFF" + Base64.getMimeEncoder().encodeToString(c.doFinal(json.getBytes(UTF_8)));
    }

    /**
     * refreshData runs on the test thread, so the stored values can be asserted right away. Idling
     * afterwards lets main-looper work such as panel updates run.
     */
    private static void refresh(TestServer server, String answer) throws Exception {
        server.answer("/diyp/data", 200, answer);
        watch.refreshData();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Renders each group as name, colon, then "number name[urls]," per channel and "|" per group.
     * For example, "P:5 A[u1, u3],|" checks numbering, url merging and order in a single string.
     */
    private static String describe(ChannelGroupList groups) {
        StringBuilder s = new StringBuilder();
        for (ChannelGroup g : groups) {
            s.append(g.name).append(':');
            for (Channel2 c : g.channels) {
                s.append(c.number).append(' ').append(c.name).append(c.urls).append(',');
            }
            s.append('|');
        }
        return s.toString();
    }

    private static String names(ChannelGroupList groups) {
        // The regex replaces each ":...|" tail with ",", leaving only group names. For example,
        // "P:5 A[u1, u3],|Q:7 C[u5],|" becomes "P,Q,".
        return describe(groups).replaceAll(":[^|]*\\|", ",");
    }

    @Test
    public void watcherRefreshesAndChecksUpgradesEveryNewTime() throws Exception {
        // Cleared so a flag left set by another test cannot change what the upgrade check does.
        UpgradeHelper.upgradeDialogShown = false;
        try (TestServer server = new TestServer().answer("/diyp/data", 200, data(CHLIST, "w1", ""))) {
            // Setting newTime to 1 makes the watcher repeat fast enough for two data fetches and
            // one status check within 8 seconds. The finally block restores 0 so other tests are
            // not affected.
            myfunc.newTime = 1;
            try {
                watch.startWatch();
                long end = System.currentTimeMillis() + 8000;
                // The watcher runs on its own thread, so this polls against a wall-clock deadline
                // instead of idling. Counting the path with its query also proves that the android
                // id is sent.
                while (server.count("/diyp/data?androidid=wa-01") < 2 || server.count("/diyp/status") < 1) {
                    assertTrue(System.currentTimeMillis() < end);
                    Thread.sleep(20);
                }
            } finally {
                myfunc.newTime = 0;
            }
            assertEquals("w1", AppConfig.sign);
        }
    }

    @Test
    public void refreshBuildsProvinceGroupsAndThePanelEntry() throws Exception {
        // A real activity is needed so openChannelPanel has a window to show the panel in.
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        try (TestServer server = new TestServer()) {
            // Numbering starts at channelNumber when the province is wrapped in a
            // {"provinces":...} object. P gets A=5 (u1, u3) and B=6; Q reuses B's 6 with urls u2
            // and u4, and C gets 7.
            AppConfig.channelNumber = 5;
            String wrapped = "{\"provinces\":" + PROV + "}";
            refresh(server, data(CHLIST, "s1", wrapped));
            // The three strings are stored exactly as received, including the whole wrapped
            // province text.
            assertEquals(CHLIST + "|s1|k1|" + wrapped,
                    AppConfig.channelList + "|" + AppConfig.sign + "|" + AppConfig.jwtKey + "|" + AppConfig.province);
            // numbered from channelNumber; a name repeated in a province only adds its url
            ChannelGroupList groups = AppConfig.provinceGroups;
            assertEquals("P:5 A[u1, u3],6 B[u2, u4],|Q:6 B[u2, u4],7 C[u5],|", describe(groups));

            activity.openChannelPanel();
            // The panel's province list is kept before the next refresh, so later asserts show
            // whether that same list is changed in place.
            ChannelGroupList panel = PlayerActivity.channelPanel.provinces;
            // a bare array, numbered from 3 (after the chlist's 2 channels)
            refresh(server, data(CHLIST, "s1", PROV));
            assertEquals("P:3 A[u1, u3],4 B[u2, u4],|Q:4 B[u2, u4],5 C[u5],|", describe(AppConfig.provinceGroups));
            // Favourites, the genre g and a single 全国省份 entry; refreshing again does not add a
            // second 全国省份.
            assertEquals("收藏,g,全国省份,", names(panel));

            // no province data: emptied in place; the panel drops a last entry not named 全国省份
            groups = AppConfig.provinceGroups;
            refresh(server, data(CHLIST, "s2", ""));
            assertSame(groups, AppConfig.provinceGroups);
            // The cleared list has 0 groups. The panel keeps 全国省份 because it is still the last
            // entry and carries that name.
            assertEquals("0 收藏,g,全国省份,", groups.size() + " " + names(panel));
            // Removing 全国省份 leaves g last, so the next refresh drops g. provIndex 1 would then be
            // past the one remaining entry, so it falls back to 0.
            panel.remove(2);
            ChannelPanel.provIndex = 1;
            watch.refreshData();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("收藏,", names(panel));
            assertEquals(0, ChannelPanel.provIndex);
            refresh(server, data(CHLIST, "s3", PROV));
            // Once province data returns, 全国省份 is added again after the favourites.
            assertEquals("收藏,全国省份,", names(panel));
        }
    }

    @Test
    public void refreshStopsOrKeepsGroupsOnBadData() throws Exception {
        try (TestServer server = new TestServer()) {
            refresh(server, data(CHLIST, "s1", PROV));
            ChannelGroupList groups = AppConfig.provinceGroups;
            // A reply without Sign still replaces the channel list but keeps the previous sign s1.
            refresh(server, data("h,#genre#\nZ,z", null, "[]"));
            assertEquals("h,#genre#\nZ,z|s1", AppConfig.channelList + "|" + AppConfig.sign);
            // A province entry with no channels still updates the sign, but the previous two
            // groups stay in the same list object.
            refresh(server, data(CHLIST, "s2", "[{\"name\":\"P\"}]"));
            assertEquals("s2", AppConfig.sign);
            assertSame(groups, AppConfig.provinceGroups);
            assertEquals(2, groups.size());
            // neither shape: no province data
            refresh(server, data(CHLIST, "s3", "not json"));
            assertSame(groups, AppConfig.provinceGroups);
            assertTrue(groups.isEmpty());
            // A 500 reply changes nothing, so the sign stays s3. No idling is needed because only
            // the sign is checked.
            server.answer("/diyp/data", 500, "");
            watch.refreshData();
            assertEquals("s3", AppConfig.sign);
        }
    }

    @Test
    public void checkVpnPostsTheIdOnlyWithATunnelUp() throws Exception {
        boolean expected = false;
        // The expectation mirrors the host machine: a tunnel counts as up if any interface that is
        // up has tun, ppp or tap in its name.
        for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            expected |= face.isUp() && face.getName().matches(".*(tun|ppp|tap).*");
        }
        try (TestServer server = new TestServer().answer("/diyp/vpn", 200, "{\"status\":false}")) {
            watch.checkVpn();
            // Without a tunnel no request is made at all. With one, a single POST carries the
            // android id.
            assertEquals(!expected ? "[]" : "[POST /diyp/vpn {\"androidid\":\"wa-01\"}]", server.requests.toString());
        }
    }

    @Test
    public void logToFileAppendsTimestampedLines() throws Exception {
        watch.logToFile("wa one");
        watch.logToFile("wa two");
        // Matches a yyyy-MM-dd HH:mm:ss timestamp followed by " - ".
        String stamp = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d - ";
        String text = Files.readString(new File(Environment.getExternalStorageDirectory(), "watch_log.txt").toPath());
        // The file is appended to and may hold lines from earlier runs. (?s) lets . cross
        // newlines, and the optional prefixes allow other lines before and between the two, as
        // long as they come in order.
        assertTrue(text, text.matches("(?s)(.*\n)?" + stamp + "wa one\n(.*\n)?" + stamp + "wa two\n.*"));
    }

    @Test
    public void groupListPutsFavouritesFirstAndNumbersChannels() {
        Channel2 fav = new Channel2();
        fav.name = "B";
        // Marking B as a favourite makes a 收藏 group appear first, holding B under its genre
        // number.
        MySettings.get().setFavoredChannel(fav, true);
        // The list includes a channel before any genre (X, dropped), a CRLF line, a repeated A, a
        // line without a comma (bad, skipped) and a genre with a third field, 1234, used as its
        // password.
        AppConfig.channelList = "X,u0\ng1,#genre#\nA,u1\nB,u2\r\nA,u3\nbad\ng2,#genre#,1234\nA,u4\n";
        ChannelGroupList groups = new ChannelGroupList(RuntimeEnvironment.getApplication());
        // In g1, A=1 merges u1 and u3 and B=2. In g2, A gets a new number 3, because merging stays
        // within a group. The next free number is then 4.
        assertEquals("收藏:2 B[u2],|g1:1 A[u1, u3],2 B[u2],|g2:3 A[u4],|", describe(groups));
        // Index 0 is 收藏, so 1 is g1 with an empty password and 2 is g2 with 1234.
        assertEquals("|1234", groups.get(1).password + "|" + groups.get(2).password);
        assertEquals(4, AppConfig.channelNumber);
    }
}
