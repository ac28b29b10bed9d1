/*
 * Plugin that draws channel logos. Logos come from an in-memory cache filled by fetchBenchMark,
 * which requests crack.TMUrlHostImg plus the name plus ".png" at most once per name. Without a
 * cached logo, it draws a one-character TextDrawable tinted by a hue derived from the name.
 * onAppInit reads the hiddenChannel config after the base init.
 */
package com.elrevik.diypi.plugin;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageView;

import com.elrevik.dev2.plugin.EnhancePlugin;
import com.elrevik.diypi.plugin.http.HttpUtils;
import com.elrevik.diypi.plugin.internal.BaseEnhancePlugin;
import com.elrevik.diypi.widget.TextDrawable;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.crack;

/**
 * Channel logos: the logo from the image server when it is cached, else the name's first
 * character on a colour of its own. Config "hiddenChannel" bits: 1 hides the list's name, 2 the
 * list's programme, 4 the player's logo.
 */
public class SpecialBenchMark extends BaseEnhancePlugin<Void> {
    public static final String PLUGIN_NAME = "Shw.BenchMark";
    public static final String CONF_HIDDEN_CHANNEL = "hiddenChannel";

    public int hiddenChannel;
    /**
     * Concurrent collections let fetchBenchMark fill them from a worker thread while setBenchMark
     * reads them.
     */
    private final Map<String, Bitmap> logos = new ConcurrentHashMap<>();
    private final Set<String> fetched = ConcurrentHashMap.newKeySet();

    @Override
    public String pluginName() {
        return PLUGIN_NAME;
    }

    @Override
    public void onAppInit(Application application) {
        super.onAppInit(application);
        // Only an Integer value is taken; any other type, or no value, leaves hiddenChannel at 0,
        // which hides nothing.
        Object hidden = getConfigs().get(CONF_HIDDEN_CHANNEL);
        if (hidden instanceof Integer) {
            hiddenChannel = (int) hidden;
        }
    }

    @Override
    public Object invoke(Object target, String name, Object... args) {
        return invoke(name, args);
    }

    public Object invoke(String method, Object... arg) {
        return EnhancePlugin.NULL;
    }

    protected String method(String name) {
        return name;
    }

    /**
     * Fetches the channel's logo into the cache once; returns whether a new logo was cached.
     */
    public boolean fetchBenchMark(String name) {
        // Set.add returns false for a name already tried, so each name is requested at most once
        // per process, even when the first attempt failed.
        if (!fetched.add(name)) {
            return false;
        }
        // The name is appended as is; HttpUtils percent-encodes spaces and non-ASCII bytes before
        // connecting. The call blocks until an answer arrives or its 5 s connect or 10 s read
        // timeout passes.
        byte[] png = HttpUtils.request(crack.TMUrlHostImg + name + ".png", null);
        Bitmap logo = png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
        if (logo != null) {
            logos.put(name, logo);
        }
        return logo != null;
    }

    /**
     * Shows the cached logo and returns 1, or the name's first character and returns 0.
     */
    public int setBenchMark(ImageView view, String name, int position) {
        Bitmap logo = logos.get(name);
        if (logo != null) {
            view.setImageBitmap(logo);
            return 1;
        }
        TextDrawable.Builder options = new TextDrawable.Builder();
        // Hook that subclasses can override to set size options; it is empty here.
        setRandomDrawableSize(options);
        // An empty name draws an empty letter instead of throwing in substring.
        String letter = name.isEmpty() ? "" : name.substring(0, 1);
        // Masking the sign bit makes the hash non-negative, so the hue falls between 0 and 359 and
        // each name always gets the same colour. Example: "A" hashes to 65, giving hue 65.
        float[] hsv = {(name.hashCode() & 0x7fffffff) % 360, 0.6f, 0.7f};
        view.setImageDrawable(options.build(letter, Color.HSVToColor(hsv)));
        return 0;
    }

    protected void setRandomDrawableSize(TextDrawable.Builder options) {
    }
}
