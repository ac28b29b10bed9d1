/*
 * Tests the player's plugins under Robolectric. EpgLoadPlugin fetches programme data from
 * configured urls, keeps a usable result and limits concurrent requests. TelecastHotfix.hookEpg
 * fills nine day tabs from a local store and the server. NetStatusPlugin reloads the video when
 * received bytes stay low. BenchMarkPlugin preloads logos and hides row and player views by a bit
 * mask. Helpers wait for asynchronous work while idling the main looper, advance fake time, build
 * one-programme EPG bodies and reach private fields by reflection.
 */
package com.elrevik.diypi.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import app.channel.Channel2;
import app.channel.ChannelGroup;

import com.elrevik.dev2.droid.Dev2App;
import com.elrevik.diypi.adapter.ViewHolder;
import com.elrevik.diypi.cache.EpgLocalStore;
import com.elrevik.diypi.model.Channel;
import com.elrevik.diypi.settings.SettingOption;
import com.elrevik.diypi.ui.PlayerActivity;
import com.elrevik.diypi.widget.TextDrawable;
import com.player.diyp2020.hotfix.TelecastHotfix;
import com.player.diyp2020.plugin.BenchMarkPlugin;
import com.xwtv.diyp.R;
import com.xwtv.diyp.TestServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void await(BooleanSupplier done) throws Exception {
        // Polls up to 250 times at 20 ms each, about 5 s. The main looper is idled on every pass
        // so callbacks posted from worker threads can run.
        for (int i = 0; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(i++ < 250);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void idle(long ms) {
        // Advances Robolectric's fake clock and runs delayed main-looper tasks due in that span,
        // without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String json(String t) {
        // One programme, 08:00 to 09:00, with the given title.
        return "{\"epg_data\":[{\"start\":\"08:00\",\"end\":\"09:00\",\"title\":\"" + t + "\"}]}";
    }

    private static Channel2 ch(String name) {
        Channel2 c = new Channel2();
        c.name = name;
        return c;
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private EpgLoadPlugin epg(int maxRequest, String urls) {
        // commit writes synchronously, so the urls are already saved when onAppInit reads them.
        // maxRequest is likewise set before init.
        app.getSharedPreferences("settings", 0).edit().putString("epg_url", urls).commit();
        EpgLoadPlugin plugin = new EpgLoadPlugin();
        plugin.getConfigs().put("maxRequest", maxRequest);
        plugin.onAppInit(app);
        return plugin;
    }

    @Test
    public void hookEpgFillsNineTabs() throws Exception {
        LocalDate today = LocalDate.now();
        PlayerActivity.channelPanel = null;
        // Today's data is stored locally under the channel name and ISO date, so tab 6, today, is
        // served without a request.
        new EpgLocalStore(app).set("CCTV 1", "" + today, json("今日"));
        try (TestServer server = new TestServer().answer("/epg", 200, json("新闻"))) {
            Channel2 c = ch("CCTV 1");
            TelecastHotfix.hookEpg(c);
            // All nine tabs exist right away; their contents arrive asynchronously.
            assertEquals(9, c.schedule.size());
            await(() -> c.schedule.stream().noneMatch(List::isEmpty));
            for (int i = 0; i < 9; i++) {
                assertEquals(i == 6 ? "今日" : "新闻", c.schedule.get(i).get(0).title);
            }
            // Eight tabs come from the server and one from the store.
            assertEquals(8, server.count("/epg"));
            // The first request is for six days ago, so tab 0 is the oldest day. The space in the
            // name is encoded as %20, and the trailing space is the empty request body.
            assertEquals("GET /epg?ch=CCTV%201&date=" + today.minusDays(6) + " ", server.requests.get(0));
        }
    }

    @Test
    public void epgRules() throws Exception {
        try (TestServer server = new TestServer().answer("/a", 200, json("A"))) {
            // Two comma-separated urls: /a always answers A, and /b's body changes each round.
            EpgLoadPlugin plugin = epg(2, server.url() + "/a," + server.url() + "/b");
            String[] bodies = {json("B"), "{", "{\"epg_data\":[]}", "{\"epg_data\":[{},1]}"};
            for (String body : bodies) {
                Channel c = new Channel("c");
                server.answer("/b", 200, body);
                plugin.invoke(null, "request", c, "d", false);
                // Only a valid, non-empty list from /b wins. A broken body, an empty epg_data or
                // entries without usable fields all leave /a's title.
                assertEquals(body == bodies[0] ? "B" : "A", c.getEpgs().get(0).title);
            }
        }
        // A configured maxRequest of 1000 is capped at the static maxThreads.
        assertEquals(field(EpgLoadPlugin.class, "maxThreads").get(null),
                field(EpgLoadPlugin.class, "maxRequests").get(epg(1000, "")));
        EpgLoadPlugin one;
        // The socket accepts connections but never answers, so a request to it blocks. The timeout
        // bounds accept in case no request arrives.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(5000);
            one = epg(1, "http://127.0.0.1:" + silent.getLocalPort());
            new Thread(() -> one.invoke(null, "request", new Channel("s"), "d", false)).start();
            try (AutoCloseable held = silent.accept()) {
                // With maxRequest 1, the single blocked request takes the only slot, so canExecute
                // is false.
                assertEquals(false, one.invoke(null, "canExecute"));
            }
        }
        // Closing the connection and socket makes the blocked request fail, which frees the slot
        // again.
        await(() -> (boolean) one.invoke(null, "canExecute"));
    }

    @Test
    public void netStatusReplaysOnSixthLowTick() throws Exception {
        var ctl = Robolectric.buildActivity(PlayerActivity.class).setup();
        PlayerActivity player = ctl.get();
        Field playing = field(PlayerActivity.class, "playingUrl");
        // playingUrl is what the plugin reloads into the video view.
        playing.set(player, "u1");
        VideoView video = player.findViewById(R.id.video);
        SettingOption option = new SettingOption("断流控制", R.array.net_status_labels);
        // Option 1 means a threshold of 30K over 5 seconds, as the toast confirms.
        Dev2App.plugin(NetStatusPlugin.class).onSettingClicked(option, 1);
        assertEquals("已开启断流控制: 30K 5秒后重载", ShadowToast.getTextOfLatestToast());
        idle(5100);
        // Received bytes jump once to 40 KB and then stay flat. Six more seconds is not yet enough
        // for a reload; one more second is, and the video then gets u1.
        ShadowTrafficStats.setTotalRxBytes(40 * 1024);
        idle(6000);
        assertNull(shadowOf(video).getVideoURIString());
        idle(1000);
        assertEquals("u1", shadowOf(video).getVideoURIString());
        // The uri still being u1 while playingUrl is u2 shows that no reload ran while stopped,
        // nor in the new plugin's first 3.5 s.
        playing.set(player, "u2");
        ctl.pause().stop();
        idle(7000);
        NetStatusPlugin fresh = new NetStatusPlugin();
        fresh.onCreated(player, null);
        fresh.onResumed(player);
        idle(3500);
        assertEquals("u1", shadowOf(video).getVideoURIString());
        TextView row = new TextView(app);
        // The new instance still shows option 1 in 『』 and the highlight colour, so the choice
        // outlives the plugin object.
        fresh.displaySetting(new ViewHolder(row), option, 1);
        assertEquals("『30K 5秒』", row.getText().toString());
        assertEquals(0xFF00D2FF, row.getCurrentTextColor());
        // Option 0 turns it off: 8 s of flat bytes then brings no reload.
        fresh.onSettingClicked(option, 0);
        assertEquals("已关闭断流重载", ShadowToast.getTextOfLatestToast());
        idle(8000);
        assertEquals("u1", shadowOf(video).getVideoURIString());
    }

    @Test
    public void logosPreloadedAndShown() throws Exception {
        BenchMarkPlugin plugin = Dev2App.plugin(BenchMarkPlugin.class);
        PlayerActivity.channelPanel = null;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 1x1 PNG is served for A only, so A has a logo and B does not.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        try (TestServer server = new TestServer().answer("/img/A.png", 200, png.toByteArray())) {
            ChannelGroup group = new ChannelGroup();
            group.channels.addAll(List.of(ch("A"), ch("B")));
            TelecastHotfix.preloadAllBenchMark(List.of(group));
            ImageView icon = new ImageView(app);
            // setBenchMark returns 1 once A's image is loaded. B returns 0 and gets a TextDrawable
            // instead.
            await(() -> plugin.setBenchMark(icon, "A", 0) == 1);
            assertEquals(0, plugin.setBenchMark(icon, "B", 1));
            assertTrue(icon.getDrawable() instanceof TextDrawable);
            group.channels.add(ch("C"));
            TelecastHotfix.preloadAllBenchMark(List.of(group));
            // After adding C, only C is fetched: three /img/ requests in total shows that A and B
            // were not fetched again.
            await(() -> server.count("/img/C.png") == 1);
            assertEquals(3, server.count("/img/"));
        }
        View v = View.inflate(app, R.layout.item_channel, null), name = v.findViewById(R.id.id013d);
        View now = v.findViewById(R.id.id014b);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // Every hiddenChannel mask from 7 down to 0 is tried, for A with a logo and B without. Bit
        // 1 hides name, and bit 2 hides now. Masks below 4 show the player's icon and switch the
        // ViewSwitcher to child 1. All of this happens only for a channel with a logo.
        for (int hidden = 7; hidden >= 0; hidden--) {
            for (String logo : List.of("A", "B")) {
                boolean a = logo.equals("A");
                plugin.hiddenChannel = hidden;
                // Reset each round so a GONE set in an earlier iteration cannot pass the next
                // assert.
                now.setVisibility(View.VISIBLE);
                plugin.invoke("setBenchMark", ch(logo), new ViewHolder(v), 0);
                assertEquals(a && (hidden & 1) != 0, name.getVisibility() == View.GONE);
                assertEquals(a && (hidden & 2) != 0, now.getVisibility() == View.GONE);
                // setTelevision finds the logo from the name shown in channelNameView.
                player.channelNameView.setText(logo);
                plugin.invoke("setTelevision", player);
                assertEquals(a && hidden < 4, player.findViewById(android.R.id.icon).isShown());
                assertEquals(a && hidden < 4 ? 1 : 0, ((ViewSwitcher) player.findViewById(android.R.id.custom)).getDisplayedChild());
            }
        }
    }
}
