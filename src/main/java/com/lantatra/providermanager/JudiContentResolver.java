package com.lantatra.providermanager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Looks for a judi that another installed app keeps, through the content provider that app
 * declares for it.
 * Contract: the provider's authority ends with AUTHORITY_SUFFIX, and a query of
 * content://authority/PATH answers a row whose COLUMN holds the judi.
 */
public class JudiContentResolver {

    public static final String AUTHORITY_SUFFIX = ".judiprovider";
    public static final String PATH = "judi";
    public static final String COLUMN = "judi";

    private final Context context;

    public JudiContentResolver(Context context) {
        this.context = context;
    }

    /**
     * Returns the first judi found, or null when no other app's provider answers one.
     */
    public String retrieveJudi() {
        for (PackageInfo packageInfo : context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS)) {
            if (packageInfo.providers == null || packageInfo.packageName.equals(context.getPackageName())) {
                continue;
            }

            for (ProviderInfo provider : packageInfo.providers) {
                if (provider.authority != null && provider.authority.endsWith(AUTHORITY_SUFFIX)) {
                    String judi = query(provider.authority);
                    if (judi != null) {
                        return judi;
                    }
                }
            }
        }

        return null;
    }

    private String query(String authority) {
        Uri uri = new Uri.Builder().scheme("content").authority(authority).appendPath(PATH).build();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{COLUMN}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(COLUMN));
            }
        } catch (RuntimeException e) {
            Log.w("JudiManager", String.format("Provider %s did not answer: %s", authority, e));
        }

        return null;
    }
}
