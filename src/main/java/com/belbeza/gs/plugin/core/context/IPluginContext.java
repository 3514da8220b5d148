package com.belbeza.gs.plugin.core.context;

import android.app.Activity;

/**
 * What the game hands to each plug-in: its activity, and the channels for events, logs and
 * callbacks going back to the game.
 */
public interface IPluginContext {
    Activity getActivity();

    void event(PluginEvent event);

    void log(PluginLog log);

    void callback(PluginCallback callback);
}
