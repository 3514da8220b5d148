/*
 * Gives subclasses toJson and toPrettyJson, which pass the object itself to one of two shared
 * static Gson instances, both built once when the class loads.
 */
package com.belbeza.gs.plugin.core.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JSONSerializable {

    static private Gson gson = new Gson();
    static private Gson gsonPretty;

    static {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setPrettyPrinting();
        gsonPretty = gsonBuilder.create();
    }

    public String toJson() {
        return gson.toJson(this);
    }

    public String toPrettyJson() {
        return gsonPretty.toJson(this);
    }
}
