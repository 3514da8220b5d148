/*
 * Decides where DLC content lives and supplies file helpers for the package. The base folder is
 * Android/data/<package> on external storage when the media is mounted; this check runs once per
 * process and is cached in static fields. It falls back to the internal files folder when external
 * storage is not used or the folder cannot be created, and the dlc and .dlc subfolders sit under
 * that base. The other helpers compute MD5 checksums as lowercase hex, work out a relative path
 * through URIs, and copy or move files, reporting failure by returning false.
 */
package com.lantatra.dlc;

import android.content.Context;
import android.os.Environment;

import com.jesusla.ane.Extension;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class Tools
{
    /**
     * Cached for the life of the process, so a later mount or unmount is not noticed.
     */
    private static boolean useInternalStorage;
    private static boolean useInternalStorageChecked = false;

    private static void evaluateInternalStorageUsage(final Context context)
    {
        if (!useInternalStorageChecked)
        {
            context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            useInternalStorage = !Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED);
            Extension.debug("Tools - %s storage will be used", useInternalStorage ? "INTERNAL" : "EXTERNAL");
            useInternalStorageChecked = true;
        }
    }

    private static Boolean meetEnvironmentConditions(File targetDirectory)
    {
        return Environment.isExternalStorageRemovable(targetDirectory);
    }

    private static List<File> getStorageDirectories(final Context context)
    {
        final String SEC_STORAGE = "SECONDARY_STORAGE";
        List<File> results = new ArrayList<File>();
        try
        {
            String secondaryStoragePath = System.getenv(SEC_STORAGE);
            File[] externalDirs = context.getExternalFilesDirs(null);

            for (File externalDir : externalDirs)
            {
                // getExternalFilesDirs can hold null entries for volumes that are not available,
                // so those entries are skipped.
                if (externalDir != null)
                {
                    // Keeps the volume root: /storage/sd/Android/data/pkg/files gives /storage/sd,
                    // which is then matched by containment against SECONDARY_STORAGE.
                    String path = externalDir.getPath().split("/Android")[0];

                    if (meetEnvironmentConditions(externalDir)
                            || (secondaryStoragePath != null && secondaryStoragePath.contains(path)))
                    {
                        results.add(externalDir);
                    }
                }
            }
        } catch (Exception e)
        {
            // Any exception ends the scan, and the directories already collected are still
            // returned.
            Extension.warn(e, e.toString());
        }
        return results;
    }

    /**
     * mkdirs also creates the Android/data/<package> parents of each qualifying per-volume files
     * folder, which can make the base folder creatable on that volume.
     */
    private static void createExternalDirs(final Context context)
    {
        for (File file : getStorageDirectories(context))
        {
            if (!file.exists())
                file.mkdirs();
        }
    }

    /**
     * Tries the external base folder, then creates the volume folders and tries again, and finally
     * falls back to internal storage. Every call runs mkdirs on the folder it returns.
     */
    public final static File getExternalDLCBasePath(final Context context)
    {
        evaluateInternalStorageUsage(context);
        File baseFolder = null;
        if (!useInternalStorage)
        {
            baseFolder = getExternalStorage(context);
            baseFolder.mkdirs();
            if (!baseFolder.exists()) // try to create target directory under present storage directories
            {
                createExternalDirs(context);
                baseFolder.mkdirs();
            }
            if (!baseFolder.exists())
                baseFolder = getInternalStorage(context);
        }
        else
            baseFolder = getInternalStorage(context);
        baseFolder.mkdirs();
        return baseFolder;
    }


    public final static File getExternalDLCPath(final Context context)
    {
        File file = new File(getExternalDLCBasePath(context), "dlc");
        file.mkdir();

        return file;
    }

    public final static File getExternalDLCTempPath(final Context context)
    {
        File file = new File(getExternalDLCBasePath(context), ".dlc");
        file.mkdir();

        return file;
    }

    /**
     * Example: file /a/dlc/x/y.pak with folder /a/dlc gives x/y.pak. The folder's URI ends in /
     * only when it exists as a directory. If the file is not under the folder, relativize returns
     * the file's URI unchanged and its full path comes back.
     */
    public final static String getRelativePath(final File file, final File folder)
    {
        URI filePathAsUri = file.toURI();
        URI folderPathAsUri = folder.toURI();

        URI relativePathAsUri = folderPathAsUri.relativize(filePathAsUri);

        return relativePathAsUri.getPath();
    }

    /**
     * Each byte yields two characters, high nibble first, because the loop body runs exactly
     * twice. Masking with 0x0F drops the sign bits, so 0xAF (-81) still gives a, then f.
     */
    private static String convertToHex(byte[] data)
    {
        StringBuilder buf = new StringBuilder();
        for (byte b : data)
        {
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do
            {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0'+halfbyte) : (char) ('a'+(halfbyte-10)));
                halfbyte = b & 0x0F;
            } while(two_halfs++ < 1);
        }

        return buf.toString();
    }

    /**
     * Returns null if the MD5 algorithm is not available.
     */
    public static String getChecksum(byte[] input)
    {
        String output = null;

        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(input);

            output =  convertToHex(digest);
        }
        catch (NoSuchAlgorithmException e)
        {
            Extension.warn(e.getMessage());
        }

        return output;
    }

    /** MD5 checksum of a file, read in chunks so the file is never held in memory whole */
    public static String getChecksum(File file) throws IOException
    {
        String output = null;

        // Gives the same hex as the byte-array version for the same contents. The stream is closed
        // even when a read fails, and I/O errors reach the caller.
        try (InputStream input = new FileInputStream(file))
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1)
                md.update(buffer, 0, count);

            output = convertToHex(md.digest());
        }
        catch (NoSuchAlgorithmException e)
        {
            Extension.warn(e.getMessage());
        }

        return output;
    }

    /** Converts a file to a byte array */
    public static byte[] fileToByteArray(File file) throws IOException,
            OutOfMemoryError
    {
        // Holds the whole file in memory, so a large file can raise the declared OutOfMemoryError.
        final int BUFFER_SIZE = 4096;
        byte[] buffer = new byte[BUFFER_SIZE];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int count = 0;

        try (InputStream input = new FileInputStream(file))
        {
            while ((count = input.read(buffer)) != -1)
                output.write(buffer, 0, count);
        }

        output.close();

        return output.toByteArray();
    }

    public static boolean moveFile(File src, File dst)
    {
        return moveFile(src, dst, false);
    }

    /**
     * Returns true once the copy succeeds and then deletes src. With overwrite false, an existing
     * dst makes it return false and src is kept.
     */
    public static boolean moveFile(File src, File dst, boolean overwrite)
    {
        boolean success = false;
        if (copyFile(src, dst, overwrite))
        {
            success = true;
            src.delete();
        }

        return success;
    }

    /**
     * A missing source or an I/O error returns false instead of throwing.
     */
    public static boolean copyFile(File src, File dst, boolean overwrite)
    {
        try
        {
            if (!src.exists())
            {
                Extension.debug("Can't copy file. src file doesn't exists at %s", src.getAbsolutePath());
                return false;
            }
            InputStream input = new FileInputStream(src);
            boolean success = copyFile(input, dst, overwrite);
            input.close();
            return success;
        }
        catch (IOException e)
        {
            Extension.warn(e.getMessage());
            return false;
        }
    }

    /**
     * Returns false without writing when the target exists and overwrite is false. The input
     * stream is left open for the caller to close.
     */
    public static boolean copyFile(InputStream input, File to,
            boolean overwrite)
    {
        try
        {
            if (to.exists())
            {
                if (overwrite)
                    to.delete();
                else
                {
                    Extension.debug("file at %s already exists", to.getAbsolutePath());
                    return false; // No está preparado para sobreescribir el archivo destino.
                }
            }

            final int BUFFER_SIZE = 4096;
            byte[] buffer = new byte[BUFFER_SIZE];
            int count = 0;
            try (FileOutputStream output = new FileOutputStream(to))
            {
                while ((count = input.read(buffer)) != -1)
                    output.write(buffer, 0, count);
            }

            // A write failure reaches the catch and returns false, and it can leave a partly
            // written target.
            return true;
        } catch (IOException e) {
            Extension.warn(e.getMessage());
            return false;
        }
    }

    /**
     * Built from the primary external storage root, separately from the volumes scanned above, and
     * not created here.
     */
    public static File getExternalStorage(Context context)
    {
        File externalStorage = new File(
                new File(
                    new File(
                        Environment.getExternalStorageDirectory()
                        ,"Android"
                    )
                    ,"data"
                ),
                context.getPackageName()
        );

        return externalStorage;
    }

    public static File getInternalStorage(Context context)
    {
        return context.getFilesDir();
    }
}
