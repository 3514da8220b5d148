/*
 * Robolectric tests for JudiManager. A judi put is read back, and a reset clears it. When none is
 * stored, getJudi reads one from a provider another package registers under its package name plus
 * JudiContentResolver.AUTHORITY_SUFFIX, and keeps it so that a fresh JudiPersistence returns it
 * too.
 */
package com.lantatra.providermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JudiManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Another app's provider, answering one judi. */
    public static class OtherAppProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // One column named JudiContentResolver.COLUMN with a single row, the shape the lookup
            // reads the judi from.
            MatrixCursor cursor = new MatrixCursor(new String[]{JudiContentResolver.COLUMN});
            cursor.addRow(new Object[]{"judi-of-other-app"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Another app's provider that holds no judi. */
    public static class EmptyProvider extends OtherAppProvider {
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Same column with no rows, so the lookup finds nothing and getJudi stays null.
            return new MatrixCursor(new String[]{JudiContentResolver.COLUMN});
        }
    }

    private void installOtherApp(Class<? extends ContentProvider> providerClass) {
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = "com.other.game";
        provider.name = providerClass.getName();
        provider.authority = "com.other.game" + JudiContentResolver.AUTHORITY_SUFFIX;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = provider.packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = provider.packageName;
        provider.applicationInfo = packageInfo.applicationInfo;
        packageInfo.providers = new ProviderInfo[]{provider};
        // Installing the package makes the package manager list the provider.
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
        // Creating the provider under its ProviderInfo registers the authority, so queries reach
        // it; both steps are needed.
        Robolectric.buildContentProvider(providerClass).create(provider);
    }

    @Test
    public void putGetAndResetKeepTheJudi() {
        JudiManager manager = new JudiManager(context);
        manager.putJudi("mine");
        assertEquals("mine", manager.getJudi());
        manager.resetJudi();
        assertNull(manager.getJudi());
    }

    @Test
    public void getFindsAndKeepsTheJudiAnotherAppProvides() {
        installOtherApp(OtherAppProvider.class);
        assertEquals("judi-of-other-app", new JudiManager(context).getJudi());
        // A new JudiPersistence sees the value, so getJudi stored what it found.
        assertEquals("judi-of-other-app", new JudiPersistence(context).getJudi());
    }

    @Test
    public void getIsNullWhenNoProviderAnswers() {
        installOtherApp(EmptyProvider.class);
        assertNull(new JudiManager(context).getJudi());
    }
}
