/*
 * Caches a judi string: getJudi returns the persisted value first and, only when none is stored,
 * looks one up through JudiContentResolver and saves the result.
 */
package com.lantatra.providermanager;

import android.content.Context;
import android.util.Log;

public class JudiManager {

    private final Context context;
    private final JudiPersistence judiPersistence;

    public JudiManager(Context context) {
        this.context = context;
        judiPersistence = new JudiPersistence(context);
    }

    private String findExistingJudi(Context context) {
        final long time = System.currentTimeMillis();
        final String judi = new JudiContentResolver(context).retrieveJudi();
        Log.d("JudiManager", String.format("Search existing judi performance: %d", System.currentTimeMillis() - time));
        return judi;
    }

    public String getJudi() {
        String judi = judiPersistence.getJudi();

        if (judi == null) {
            judi = this.findExistingJudi(context);
            // The lookup result is saved even when it is null, in which case the next getJudi call
            // searches again.
            judiPersistence.saveJudi(judi);
        }

        return judi;
    }

    public void putJudi(String judi) {
        judiPersistence.saveJudi(judi);
    }

    public void resetJudi() {
        judiPersistence.saveJudi(null);
    }
}
