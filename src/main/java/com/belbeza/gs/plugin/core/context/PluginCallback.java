/*
 * Carries one answer back to the game through IPluginContext.callback: the id it answers, plus an
 * optional JSON payload and message.
 */
package com.belbeza.gs.plugin.core.context;

import com.belbeza.gs.plugin.core.json.JSONSerializable;

public class PluginCallback {
    public final long callbackId;
    public final JSONSerializable payload;
    public final String message;

    public PluginCallback(long callbackId, JSONSerializable payload, String message) {
        this.callbackId = callbackId;
        this.payload = payload;
        this.message = message;
    }
}
