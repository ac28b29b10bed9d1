/*
 * Base for plugins bound to a PlayerActivity. It stores a host class and a host instance, set
 * through setHostClass and init. It offers empty hooks for the created, resumed and stopped
 * lifecycle steps. Plugins can also draw rows of the settings menu and claim taps on them.
 * storageKey prefixes keys with the plugin name, so Storage values of different plugins do not
 * collide.
 */
package com.elrevik.diypi.plugin.internal;

import android.os.Bundle;

import com.elrevik.diypi.adapter.ViewHolder;
import com.elrevik.diypi.settings.SettingOption;
import com.elrevik.diypi.ui.PlayerActivity;

/**
 * A plugin that lives with the player activity and takes part in its settings menu.
 */
public abstract class BasePlayerActivitySettingsPlugin extends BaseEnhancePlugin<PlayerActivity> {
    private Class<?> hostClass;
    private PlayerActivity host;

    public void setHostClass(Class<?> hostClass) {
        this.hostClass = hostClass;
    }

    public Class<?> getHostClass() {
        return hostClass;
    }

    public void init(PlayerActivity host) {
        // getHost returns null until init has been called.
        this.host = host;
    }

    public PlayerActivity getHost() {
        return host;
    }

    public void onCreated(PlayerActivity host, Bundle savedInstanceState) {
    }

    public void onResumed(PlayerActivity host) {
    }

    public void onStopped(PlayerActivity host) {
    }

    /** Draws the row of child index of the setting. */
    public void displaySetting(ViewHolder holder, SettingOption setting, int index) {
    }

    /** Whether the plugin took the tap on child index of the setting. */
    public boolean onSettingClicked(SettingOption setting, int index) {
        return false;
    }

    protected String storageKey(String key) {
        // Example: a plugin named "P" with key "mode" gives "P.mode".
        return pluginName() + "." + key;
    }
}
