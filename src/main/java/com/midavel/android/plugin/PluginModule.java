/*
 * Base for plugin modules; keeps the CordovaPlugin passed at construction so module methods can
 * reach Cordova.
 */
package com.midavel.android.plugin;

import org.apache.cordova.CordovaPlugin;

abstract class PluginModule {
    @SuppressWarnings("ProtectedField")
    protected final CordovaPlugin plugin;

    protected PluginModule(CordovaPlugin plugin) {
        this.plugin = plugin;
    }
}
