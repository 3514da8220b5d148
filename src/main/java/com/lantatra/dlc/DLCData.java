/*
 * Holds one DLC request (id, config string, priority and two flags) in a JSONObject under short
 * keys, so toString gives the serialized form and deserialize rebuilds an equal instance from it.
 * The constructor fills in defaults for a null id or config, and the getters read values back with
 * opt calls that fall back to the same defaults.
 */
package com.lantatra.dlc;

import com.belbeza.gs.plugin.core.logger.Logger;

import com.lantatra.dlc.exceptions.DLCDataDeserializationException;

import org.json.JSONException;
import org.json.JSONObject;

public class DLCData {

    public static int DEFAULT_PRIORITY = 0;
    public static String DEFAULT_ID = "default";
    public static String DEFAULT_CONFIG = "{}";

    /**
     * Short keys keep the serialized string small; the constructor, deserialize and the getters
     * must all use these same names.
     */
    private static String KEY_ID = "id";
    private static String KEY_CONFIG = "c";
    private static String KEY_PRIORITY = "p";
    private static String KEY_FORCE_UPDATE = "fU";
    private static String KEY_FETCH_MANIFEST_ONLY = "fMO";

    private JSONObject data = new JSONObject();

    public DLCData(String id, String config, int priority, boolean forceUpdate, boolean fetchManifestOnly) {
        try {
            // Config is stored as a plain string value, not a nested object: new DLCData(null,
            // null, 3, true, false) serializes as
            // {"id":"default","c":"{}","p":3,"fU":true,"fMO":false}, though key order may differ.
            if (config == null) config = DEFAULT_CONFIG;
            if (id == null)
                Logger.debug("id is null, %s will be used instead", DEFAULT_ID);

            data.put(KEY_ID, generateId(id));
            data.put(KEY_CONFIG, config);
            data.put(KEY_PRIORITY, priority);
            data.put(KEY_FORCE_UPDATE, forceUpdate);
            data.put(KEY_FETCH_MANIFEST_ONLY, fetchManifestOnly);
        } catch (JSONException e) {

            Logger.error(e.getMessage());

            e.printStackTrace();
        }
    }

    public static DLCData deserialize(String string) throws DLCDataDeserializationException {
        try {
            JSONObject data = new JSONObject(string);

            // All five keys are required here; a missing or mistyped one throws JSONException,
            // which is rethrown with the raw input in the message.
            String id = data.getString(KEY_ID);
            String config = data.getString(KEY_CONFIG);
            int priority = data.getInt(KEY_PRIORITY);
            boolean forceUpdate = data.getBoolean(KEY_FORCE_UPDATE);
            boolean fetchManifestOnly = data.getBoolean(KEY_FETCH_MANIFEST_ONLY);

            return new DLCData(id, config, priority, forceUpdate, fetchManifestOnly);
        } catch (JSONException e) {
            String errorMessage = String.format("While de-serializing %s. Error: %s", string, e.getMessage());
            throw new DLCDataDeserializationException(errorMessage);
        }
    }

    public static String generateId(String id) {
        return id != null ? id : DEFAULT_ID;
    }

    public String getConfig() {
        return data.optString(KEY_CONFIG, DEFAULT_CONFIG);
    }

    /**
     * Returns the live object, so changes made through it show up in every getter and in toString.
     */
    public JSONObject getData() {
        return data;
    }

    public String getId() {
        return data.optString(KEY_ID, DEFAULT_ID);
    }

    public int getPriority() {
        return data.optInt(KEY_PRIORITY, DEFAULT_PRIORITY);
    }

    public boolean mustFetchManifestOnly() {
        return data.optBoolean(KEY_FETCH_MANIFEST_ONLY, false);
    }

    public boolean mustForceUpdate() {
        return data.optBoolean(KEY_FORCE_UPDATE, false);
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
