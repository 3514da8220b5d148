/*
 * Stores one judi string under a fixed key in a private SharedPreferences file; saving null
 * removes the key.
 */
package com.lantatra.providermanager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the judi in this app's SharedPreferences; saving null forgets it.
 */
public class JudiPersistence {

    private static final String PREFERENCES = "judi-preferences";
    private static final String KEY_JUDI = "judi";

    private final SharedPreferences preferences;

    public JudiPersistence(Context context) {
        // MODE_PRIVATE limits the file to this app.
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getJudi() {
        // Null when nothing was saved, or after null was saved.
        return preferences.getString(KEY_JUDI, null);
    }

    public void saveJudi(String judi) {
        if (judi == null) {
            // apply updates memory at once and writes to disk in the background, so getJudi sees
            // the change immediately.
            preferences.edit().remove(KEY_JUDI).apply();
        } else {
            preferences.edit().putString(KEY_JUDI, judi).apply();
        }
    }
}
