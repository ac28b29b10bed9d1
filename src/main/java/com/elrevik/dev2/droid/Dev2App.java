/*
 * Keeps the application and a single static plugin list for the process. A subclass calls
 * initPlugins at start. plugin then looks plugins up by type and returns the first registered
 * match. isLoggable reads the debuggable flag of the stored application.
 */
package com.elrevik.dev2.droid;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.elrevik.dev2.plugin.EnhancePlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * The plugin host's application: it holds the one list of plugins and gives each onAppInit.
 */
public class Dev2App extends Application {
    private static Application app;
    private static final List<EnhancePlugin> plugins = new ArrayList<>();

    /** Whether the app is debuggable. */
    public static boolean isLoggable() {
        // Returns false until initPlugins has stored the application.
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Replaces the list of plugins and gives each onAppInit. */
    protected void initPlugins(EnhancePlugin... list) {
        app = this;
        plugins.clear();
        for (EnhancePlugin plugin : list) {
            // Each plugin is added before its onAppInit runs. During init, plugin() can therefore
            // find that plugin and earlier ones, but not later ones.
            plugins.add(plugin);
            plugin.onAppInit(this);
        }
    }

    public static List<EnhancePlugin> plugins() {
        return plugins;
    }

    /** The plugin of that type, or null. */
    public static <P> P plugin(Class<P> type) {
        // Registration order decides the winner when several plugins match, e.g. a subclass and
        // its parent.
        for (EnhancePlugin plugin : plugins) {
            if (type.isInstance(plugin)) {
                return type.cast(plugin);
            }
        }
        return null;
    }
}
