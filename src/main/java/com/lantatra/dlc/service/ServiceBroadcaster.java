/*
 * Sends the service's status and error events as broadcast Intents. Every public dispatchEvent and
 * fatalError overload fills its missing arguments with null or 0 and ends in the private
 * seven-argument dispatchEvent; fatalError only adds logging of the message first. Each Intent
 * carries the action, the service's package name and a JSON string built from the optional data
 * map.
 */
package com.lantatra.dlc.service;

import android.app.Service;
import android.content.Intent;

import com.belbeza.gs.plugin.core.logger.Logger;

import java.util.Map;

import org.json.JSONObject;

public class ServiceBroadcaster {

    public static final String KEY_SOURCE_PACKAGE = "sourcePackage";
    public static final String KEY_RELATIVE_FILENAME = "relative_filename";
    public static final String KEY_ABSOLUTE_FILENAME = "absolute_filename";
    public static final String KEY_ERROR_MESSAGE = "error_message";
    public static final String KEY_ERROR_CODE = "error_code";
    public static final String KEY_DLC_ID = "dlc_id";
    public static final String KEY_DATA = "data";

    /**
     * Read once from the service in the constructor, so every event names the package that sent
     * it.
     */
    private String sourcePackage;
    private Service service;

    public ServiceBroadcaster(Service service) {
        this.service = service;
        sourcePackage = service.getPackageName();
    }

    public static String generateEventData() {
        return generateEventData(null);
    }

    public void dispatchEvent(String action, String errorMessage, int errorCode) {
        dispatchEvent(action, errorMessage, errorCode, null, null, null, null);
    }

    public void fatalError(String action, String errorMessage, int errorCode, String dlcId) {
        fatalError(action, errorMessage, errorCode, null, null, dlcId, null);
    }

    public static String generateEventData(Map<String, Object> data) {
        JSONObject result;

        // A null map yields an empty object, so the data extra is always a JSON string, "{}" when
        // nothing was passed; map entries are converted by JSONObject's map constructor.
        if (data == null)
            result = new JSONObject();
        else
            result = new JSONObject(data);

        return result.toString();
    }

    public void dispatchEvent(String action, String errorMessage, int errorCode, String dlcId) {
        dispatchEvent(action, errorMessage, errorCode, null, null, dlcId, null);
    }

    public void fatalError(String action, String errorMessage, int errorCode, String dlcId, Map<String, Object> data) {
        fatalError(action, errorMessage, errorCode, null, null, dlcId, data);
    }

    /**
     * File events carry errorCode 0 and a null errorMessage, while the error overloads without
     * filenames leave both filename extras null.
     */
    public void dispatchEvent(String action, String relativeFilename, String absoluteFilename, String dlcId) {
        dispatchEvent(action, null, 0, relativeFilename, absoluteFilename, dlcId, null);
    }

    public void fatalError(String action, String errorMessage, int errorCode, String relativeFilename, String absoluteFilename, String dlcId) {
        fatalError(action, errorMessage, errorCode, relativeFilename, absoluteFilename, dlcId, null);
    }

    public void dispatchEvent(String action, String relativeFilename, String absoluteFilename, String dlcId, Map<String, Object> data) {
        dispatchEvent(action, null, 0, relativeFilename, absoluteFilename, dlcId, data);
    }

    public void fatalError(String action, String errorMessage, int errorCode, String relativeFilename, String absoluteFilename, String dlcId, Map<String, Object> data) {
        // Logs before dispatching, so the message is recorded even when no receiver handles the
        // broadcast.
        Logger.error(errorMessage);
        dispatchEvent(action, errorMessage, errorCode, relativeFilename, absoluteFilename, dlcId, data);
    }

    /**
     * All seven extras are always set, null ones included, so every event's Intent carries the
     * same set of keys.
     */
    private void dispatchEvent(String action, String errorMessage, int errorCode, String relativeFilename, String absoluteFilename, String dlcId, Map<String, Object> data) {
        Intent intent = new Intent(action);
        intent.putExtra(KEY_SOURCE_PACKAGE, sourcePackage);
        intent.putExtra(KEY_RELATIVE_FILENAME, relativeFilename);
        intent.putExtra(KEY_ABSOLUTE_FILENAME, absoluteFilename);
        intent.putExtra(KEY_ERROR_MESSAGE, errorMessage);
        intent.putExtra(KEY_ERROR_CODE, errorCode);
        intent.putExtra(KEY_DLC_ID, dlcId);
        intent.putExtra(KEY_DATA, generateEventData(data));

        service.sendBroadcast(intent);
    }
}
