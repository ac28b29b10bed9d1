/*
 * Base for plugins: gives each one a config map and default onAppInit and invoke methods, with
 * invoke returning EnhancePlugin.NULL. getConfigs returns the live map, so callers put values
 * straight into it.
 */
package com.elrevik.diypi.plugin.internal;

import android.app.Application;

import com.elrevik.dev2.plugin.EnhancePlugin;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseEnhancePlugin<T> implements EnhancePlugin {
    private final Map<String, Object> configs = new HashMap<>();

    /** The plugin's config, empty unless set. */
    public Map<String, Object> getConfigs() {
        return configs;
    }

    @Override
    public void onAppInit(Application application) {
    }

    @Override
    public Object invoke(Object target, String name, Object... args) {
        return EnhancePlugin.NULL;
    }
}
