/*
 * Gives subclasses toJson and toPrettyJson, which pass the object itself to one of two shared
 * static q instances, both built once when the class loads.
 */
package com.belbeza.gs.plugin.core.json;

import com.google.gson.q;
import com.google.gson.r;

public class JSONSerializable {

    static private q gson = new q();
    static private q gsonPretty;

    static {
        r gsonBuilder = new r();
        gsonBuilder.c();
        gsonPretty = gsonBuilder.a();
    }

    public String toJson() {
        return gson.a(this);
    }

    public String toPrettyJson() {
        return gsonPretty.a(this);
    }
}
