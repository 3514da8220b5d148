/*
 * Something a plug-in reports through IPluginContext.event. The shorter constructors set the
 * payload and message they omit to null, which GameContext prints as empty.
 */
package com.belbeza.gs.plugin.core.context;

import com.belbeza.gs.plugin.core.json.JSONSerializable;

public class PluginEvent {
    public final String name;
    public final JSONSerializable payload;
    public final String message;

    public PluginEvent(String name) {
        this(name, null, null);
    }

    public PluginEvent(String name, JSONSerializable payload) {
        this(name, payload, null);
    }

    public PluginEvent(String name, JSONSerializable payload, String message) {
        this.name = name;
        this.payload = payload;
        this.message = message;
    }
}
