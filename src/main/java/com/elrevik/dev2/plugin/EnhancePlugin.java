/*
 * Defines the plugin contract: a name, a start hook given the Application, and invoke, a call by
 * method name with arguments.
 */
package com.elrevik.dev2.plugin;

import android.app.Application;

/**
 * A plugin of the app: given the application at start, then called by method name.
 */
public interface EnhancePlugin {
    /** What invoke returns when it has nothing to return. */
    Object NULL = new Object();

    String pluginName();

    void onAppInit(Application application);

    Object invoke(Object target, String name, Object... args);
}
