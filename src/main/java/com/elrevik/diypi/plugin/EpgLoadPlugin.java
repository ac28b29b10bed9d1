/*
 * Loads the programme guide for one channel and date when invoked with the request name, first
 * from a local store and then from each URL in settings, and puts the parsed items onto the
 * Channel. An atomic counter of requests in flight limits concurrency. request declines when that
 * counter is over maxRequests, canExecute reports whether there is room, and the URL list is
 * reread from settings whenever no request is running. onAppInit reads maxRequests from the
 * maxRequest config entry, and it must run first because it creates the store that request reads.
 */
package com.elrevik.diypi.plugin;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.elrevik.dev2.droid.Dev2App;
import com.elrevik.dev2.plugin.EnhancePlugin;
import com.elrevik.diypi.cache.EpgLocalStore;
import com.elrevik.diypi.model.Channel;
import com.elrevik.diypi.model.EpgItem;
import com.elrevik.diypi.plugin.http.HttpUtils;
import com.elrevik.diypi.plugin.internal.BaseEnhancePlugin;
import setting.MySettings;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpgLoadPlugin extends BaseEnhancePlugin<Void> {
    public static final String PLUGIN_NAME = "Shw.EPGLoadC";
    public static final String METHOD_LOAD_EPG = "request";
    public static final String METHOD_CAN_EXECUTE = "canExecute";

    /**
     * At least 2, otherwise twice the core count minus one: 4 cores give 7, and 1 core gives
     * max(2, 1) = 2.
     */
    private static final int maxThreads = Math.max(2, Runtime.getRuntime().availableProcessors() * 2 - 1);
    public static final String CONF_MAX_REQUEST = "maxRequest";

    private final AtomicInteger activeRequests = new AtomicInteger(0);
    /**
     * Starts at maxThreads; onAppInit can only lower it, never raise it above maxThreads.
     */
    private int maxRequests = maxThreads;

    private EpgLocalStore epgStore;
    private List<String> epgUrls;

    /**
     * Returns null rather than an empty list for empty text, invalid JSON, a missing or empty
     * epg_data array, or any element that is not an object, so callers treat all of these as no
     * guide. Missing title, start or end fields become empty strings through optString.
     */
    private List<EpgItem> parseEpgItems(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr))
            return null;
        try {
            JSONObject json = new JSONObject(jsonStr);
            JSONArray data = json.optJSONArray("epg_data");
            int length = data == null ? 0 : data.length();
            if (length == 0)
                return null;
            List<EpgItem> items = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                JSONObject itemJson = data.optJSONObject(i);
                if (itemJson == null)
                    return null;
                String title = itemJson.optString("title");
                String start = itemJson.optString("start");
                String end = itemJson.optString("end");
                EpgItem item = new EpgItem(start, end, title);
                items.add(item);
            }
            return items;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String pluginName() {
        return PLUGIN_NAME;
    }

    @Override
    public void onAppInit(Application application) {
        super.onAppInit(application);
        if (epgStore == null)
            epgStore = new EpgLocalStore(application);
        Object mrObj = getConfigs().get(CONF_MAX_REQUEST);
        if (mrObj instanceof Integer) {
            int mr = (int) mrObj;
            // Only a positive Integer config value applies, and it is capped at maxThreads: with 7
            // threads, 3 gives 3 and 20 gives 7. Other types and values keep the default.
            if (mr > 0) {
                maxRequests = Math.min(mr, maxThreads);
            }
        }
    }

    @Override
    public Object invoke(Object target, String name, Object... args) {
        if (METHOD_LOAD_EPG.equals(name)) {
            if (args == null || args.length < 3)
                return EnhancePlugin.NULL;
            Object dep0 = args[0];
            Object dep1 = args[1];
            // Only an actual Boolean true turns on caching; null or any other object leaves it
            // off.
            boolean saveCache = Boolean.TRUE.equals(args[2]);
            if (!(dep0 instanceof Channel && dep1 instanceof String))
                return EnhancePlugin.NULL;
            Channel channel = (Channel) dep0;
            String dateStr = (String) dep1;
            int ar = activeRequests.get();
            // The URL list is refreshed from settings only when no request is in flight, so a
            // running request's loop keeps the list it started with.
            if (ar == 0 || epgUrls == null) {
                epgUrls = MySettings.get().getEpgUrl();
            }
            boolean notAvailableEpgUrl = epgUrls == null || epgUrls.isEmpty();
            // The count read above is compared with greater-than, so a request is still accepted
            // when the count equals maxRequests.
            if (notAvailableEpgUrl || ar > maxRequests)
                return EnhancePlugin.NULL;
            // Every path after this increment goes through the finally block that decrements it,
            // including the early return on a cache hit.
            activeRequests.incrementAndGet();
            try {
                String chName = channel.getName();
                String epgJson = epgStore.get(chName, dateStr);
                boolean isLoggable = Dev2App.isLoggable();
                if (isLoggable)
                    Log.i(PLUGIN_NAME, "Epg cache: " + chName + " => " + epgJson);
                // A stored entry that parses wins and no network request is made; a missing or
                // unparseable one falls through to the URLs.
                List<EpgItem> parsedItems = parseEpgItems(epgJson);
                if (parsedItems != null) {
                    channel.setEpgs(parsedItems);
                    return EnhancePlugin.NULL;
                }
                // The one-argument URLEncoder.encode form-encodes with the platform charset and
                // turns spaces into plus signs, which are then swapped for %20. A channel named
                // "News 1" gives ?ch=News%201&date= followed by the date string unchanged.
                String postStr = "?ch=" + URLEncoder.encode(chName).replace("+", "%20") + "&date=" + dateStr;
                // The loop does not stop after a success. Every later URL whose response parses
                // replaces the channel's items and, with caching on, the stored entry, so the last
                // good response is the one kept.
                for (int i = 0; i < epgUrls.size(); i++) {
                    String url = epgUrls.get(i);
                    if (TextUtils.isEmpty(url))
                        continue;
                    String query = url + postStr;
                    Log.e("DIYP", query);
                    String respStr = HttpUtils.get(query);
                    if (TextUtils.isEmpty(respStr))
                        continue;
                    parsedItems = parseEpgItems(respStr);
                    if (parsedItems != null) {
                        channel.setEpgs(parsedItems);
                        if (isLoggable)
                            Log.i(PLUGIN_NAME, "save epg cache: " + chName + " => " + respStr);
                        if (saveCache)
                            epgStore.set(chName, dateStr, respStr);
                    }
                }
            } finally {
                activeRequests.decrementAndGet();
            }
            return EnhancePlugin.NULL;
        } else if (METHOD_CAN_EXECUTE.equals(name)) {
            // Returns a Boolean that is true while fewer than maxRequests loads are running.
            return activeRequests.get() < maxRequests;
        }
        return super.invoke(target, name, args);
    }
}
