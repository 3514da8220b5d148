/*
 * Turns org.json values into plain Java collections by recursion: objects become HashMaps, arrays
 * become ArrayLists in index order, JSONObject.NULL becomes null, and any other value is returned
 * as parsed. For example, {"a":[1,{"b":null}]} gives a map whose key a holds a list of 1 and a map
 * with b mapped to null.
 */
package com.lantatra.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JSONTools {

    /**
     * Converts a JSON object into maps and lists all the way down; other values stay as JSON gives
     * them.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // The key order of the JSON is not kept, since the result is a HashMap.
            map.put(key, toJava(json.get(key)));
        }
        return map;
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        // A JSON null keeps its key in the map with a Java null value, so containsKey still
        // returns true for it.
        return value == JSONObject.NULL ? null : value;
    }
}
