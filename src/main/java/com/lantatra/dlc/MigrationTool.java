/*
 * Moves DLC files between the app's internal files folder and its folder on external storage when
 * the storage permission situation calls for it. The check runs only if the stored or current API
 * level is below 19. start picks a direction from preferences, the WRITE_EXTERNAL_STORAGE
 * permission and which source folder exists, and records that direction so it is not repeated. It
 * then copies the manifest files and the dlc folder, and it stores the current API level whether
 * or not a migration ran. Targets that already exist are skipped, and source files are deleted
 * only when moving to external storage.
 */
package com.lantatra.dlc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jesusla.ane.Extension;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MigrationTool
{
    private static final String TO_EXTERNAL = "toExternal";
    private static final String TO_INTERNAL = "toInternal";
    private static final String NONE = "none";
    /**
     * These keys live in the same dlc-preferences store that holds the cached file checksums.
     */
    private static final String PREVIOUS_MIGRATION = "pM";
    private static final String MIGRATION_SO_VERSION = "mSOV";

    private Context context;

    public MigrationTool(final Context context)
    {
        this.context = context;
    }

    /**
     * Example: a device updated past API 18 still reads the stored 18 once. With permission
     * granted, last migration none and an existing internal folder, it picks toExternal. After
     * that, start stores the new level and later launches stop at the level check.
     */
    private String getMigrationType()
    {
        String migrationType = NONE;
        final SharedPreferences preferences = context.getSharedPreferences("dlc-preferences",
                Context.MODE_PRIVATE);
        // The level is stored as a string. When the key is missing, the running level is used, so
        // a fresh install on API 19 or higher never migrates.
        final int so_version = Integer.valueOf(preferences.getString(MIGRATION_SO_VERSION,
                String.valueOf(Build.VERSION.SDK_INT)));

        if (so_version < Build.VERSION_CODES.KITKAT)
        {
            Extension.debug("MigrationTool - API level < 19 found on current or previous installation");
            String lastMigration = preferences.getString(PREVIOUS_MIGRATION, migrationType);
            Extension.debug("MigrationTool - Last migration type -> %s", lastMigration);

            // The permission picks the direction: when granted, files move from internal to
            // external storage; when not granted, they move back.
            final boolean permissionAllowed = context
                    .checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;

            // migration from internal to external
            if (permissionAllowed && !lastMigration.equals(TO_EXTERNAL)
                    && Tools.getInternalStorage(context).exists())
            {
                migrationType = TO_EXTERNAL;
                persistPreviousMigration(TO_EXTERNAL);
            } // migration from external to internal
            else if (!permissionAllowed && !lastMigration.equals(TO_INTERNAL)
                    && Tools.getExternalStorage(context).exists())
            {
                migrationType = TO_INTERNAL;
                persistPreviousMigration(TO_INTERNAL);
            }
        }

        return migrationType;
    }

    private void persistPreviousMigration(final String type)
    {
        final SharedPreferences preferences = context.getSharedPreferences("dlc-preferences",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREVIOUS_MIGRATION, type);
        // commit writes synchronously, so the recorded direction is saved before any copying
        // starts.
        editor.commit();
    }

    private void persistSOVersion()
    {
        final SharedPreferences preferences = context.getSharedPreferences("dlc-preferences",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(MIGRATION_SO_VERSION, String.valueOf(Build.VERSION.SDK_INT));
        editor.commit();
    }

    public void start()
    {
        final String type = getMigrationType();

        if (type.equals(NONE))
            Extension.debug("MigrationTool - No migration is required");
        else
            migrateFiles(type.equals(TO_EXTERNAL));

        // Stored after any migration, so on API 19 or higher every later call to start stops at
        // the level check.
        persistSOVersion();
    }

    private void migrateFiles(final boolean toExternal)
    {
        File srcFile = toExternal ? Tools.getInternalStorage(context) : Tools
                .getExternalStorage(context);
        File dstFile = toExternal ? Tools.getExternalStorage(context) : Tools
                .getInternalStorage(context);
        Extension.debug("MigrationTool - migrating files to %s",
                toExternal ? "external storage" : "internal storage");
        // The filter applies only at the top level. Only manifest files and the dlc folder are
        // picked there, and everything inside dlc is copied.
        copyFiles(srcFile, dstFile, toExternal, true);
    }

    private void copyFiles(final File src, final File dst, final boolean deleteSourceFiles,
            final boolean useFilter)
    {
        // mkdir creates only the last folder level, so the parent of dst must already exist.
        dst.mkdir();
        final String newFilePath = dst.getAbsolutePath();
        final File[] files = src.listFiles(useFilter ? new DLCRootContentsFilter() : null);
        for (int i = 0; files != null && i < files.length; i++)
        {
            Extension.debug("MigrationTool - file to copy -> [%s]", files[i].getAbsolutePath());
            // copy file
            if (files[i].isFile())
            {
                final String newFileName = newFilePath + File.separator + files[i].getName();
                File newFile = new File(newFileName);
                // A target that already exists is left unchanged, and its source is kept even when
                // source files are being deleted.
                if (!newFile.exists())
                {
                    try
                    {
                        copyFileUsingFileStreams(files[i], newFile);
                        if (deleteSourceFiles)
                        {
                            // A source is deleted only after its copy completed; folders
                            // themselves are never deleted.
                            files[i].delete();
                            Extension.debug("MigrationTool - [%s] deleted from internal storage",
                                    files[i].getAbsolutePath());
                        }
                    }
                    catch (IOException e)
                    {
                        // A partial copy is removed, so it is never taken for the whole file.
                        newFile.delete();
                        Extension.warn(e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            else
                // create folder and copy recursively it's contents
                copyFiles(files[i], new File(dst, File.separator + files[i].getName()),
                        deleteSourceFiles, false);
        }
    }

    private void copyFileUsingFileStreams(File source, File dest) throws IOException
    {
        InputStream input = null;
        OutputStream output = null;
        try
        {
            input = new FileInputStream(source);
            output = new FileOutputStream(dest);
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) > 0)
            {
                output.write(buf, 0, bytesRead);
            }
        } finally
        {
            if (input != null)
                input.close();
            if (output != null)
                output.close();
        }
    }

    /**
     * Accepts entries whose lowercased name contains manifest.json anywhere, such as
     * old_manifest.json.bak, and a directory named exactly dlc. Anything else at the root, such as
     * the .dlc temp folder, is not moved.
     */
    public class DLCRootContentsFilter implements FileFilter
    {
        private final String DLC_MANIFEST_SUFFIX = "manifest.json";
        private final String DLC_FOLDER_NAME = "dlc";

        @Override
        public boolean accept(File pathname)
        {
            boolean accepted = false;
            if (pathname.getName().toLowerCase().contains(DLC_MANIFEST_SUFFIX))
                accepted = true;
            else if (pathname.isDirectory() && pathname.getName().equals(DLC_FOLDER_NAME))
                accepted = true;
            return accepted;
        }
    }
}
