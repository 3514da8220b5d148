/*
 * A prioritized task that makes one DLC file available under storePath, downloading it when
 * needed. execute returns at once if the file is already present and readable (unless forced), and
 * rejects the job when there is no context or the active network type is not allowed. Otherwise it
 * downloads into tmpPath/<filename>.download with DownloadTask. In DownloadTask's callback the
 * file is checked against the optional checksum, moved to storePath, announced with DLC_FILE_ADDED
 * and its checksum cached in SharedPreferences; the task callback then gets onFinished or onError
 * with a code.
 */
package com.lantatra.dlc.task;

import android.content.Context;
import android.content.SharedPreferences;

import com.jesusla.ane.Extension;
import com.lantatra.dlc.Tools;
import com.lantatra.dlc.connection.ConnectionChecker;
import com.lantatra.dlc.service.ServiceBroadcaster;

import java.io.File;
import java.io.IOException;

public class DownloadFileTask implements ITask {

    public static final String TYPE = "DownloadFile";

    //region FIELDS
    private int priority;
    private Context context;
    private String filename;
    private String dlcUrl;
    private String storePath;
    private String tmpPath;
    private String checksum;
    private ServiceBroadcaster broadcaster;
    private boolean forceDownload;
    private ConnectionChecker.NETWORK_TYPE supportedNetworkType;
    private ConnectionChecker connectionChecker;
    //endregion

    //region properties
    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getFilename() {
        return filename;
    }
    //endregion

    //region constructor
    public DownloadFileTask(Context context,
                            ServiceBroadcaster broadcaster,
                            String filename,
                            String url,
                            String storePath,
                            String tmpPath,
                            String checksum,
                            boolean allowCellularData,
                            ConnectionChecker connectionChecker) {
        // This overload never forces a download, so a file already in storePath is reused.
        this(context, broadcaster, filename, url, storePath, tmpPath, checksum, false, allowCellularData, connectionChecker);
    }

    public DownloadFileTask(Context context,
                            ServiceBroadcaster broadcaster,
                            String filename,
                            String url,
                            String storePath,
                            String tmpPath,
                            String checksum,
                            boolean forceDownload,
                            boolean allowCellularData,
                            ConnectionChecker connectionChecker) {
        this.context = context;
        this.broadcaster = broadcaster;
        this.storePath = storePath;
        this.tmpPath = tmpPath;
        this.filename = filename;
        this.dlcUrl = url;
        this.checksum = checksum;
        this.forceDownload = forceDownload;
        // WIFI requires the active network to be Wi-Fi, while ANY also allows cellular. Example:
        // allowCellularData false while on MOBILE makes execute fail with -10.
        this.supportedNetworkType = allowCellularData
                ? ConnectionChecker.NETWORK_TYPE.ANY
                : ConnectionChecker.NETWORK_TYPE.WIFI;
        this.connectionChecker = connectionChecker;
    }
    //endregion

    //region ITask overrides
    @Override
    public Object getData() {
        // Always points at the final location, whether or not the file has been downloaded yet.
        return new File(storePath, filename);
    }

    @Override
    public void execute(final ITaskCallback callback) {
        // An existing readable file counts as done without any checksum check.
        if (!forceDownload && fileDownloaded()) {
            callback.onFinished();
            return;
        }

        Extension.debug("dlc - %s doesn't exist locally, downloading...", filename);
        if (context == null) {
            Extension.debug("dlc - context not defined");
            callback.onError("Context is null", -9);
            return;
        }

        // The network rule applies only while the checker reports a connection; when it reports
        // none, the download is still attempted and any failure comes back from DownloadTask.
        if (connectionChecker.isConnected() && !connectionChecker.supportsNetworkType(supportedNetworkType)) {
            Extension.debug("dlc - wifi connection is not available and cellular data is not allowed");
            callback.onError("Wifi connection not available and cellular data is not allowed", -10);
            return;
        }

        final File file = new File(tmpPath, getTempName());
        file.getParentFile().mkdirs();
        // Deleting a leftover temp file makes DownloadTask's Range header start at byte 0
        // ("bytes=0-"), so every attempt downloads the whole file.
        if (file.exists()) {
            file.delete();
        }

        DownloadTask task = new DownloadTask(file.getAbsolutePath(), new DownloadTask.TaskResponse() {
            @Override
            public void onCompleted(Boolean result, String errorMessage, int errorCode) {
                Extension.debug("dlc - %s completed. response: %s", filename, result.toString());
                // Delivered through AsyncTask.onPostExecute on the main thread; DownloadTask's
                // message and code are passed on unchanged when it failed or the temp file is
                // missing or unreadable.
                if (!result || !file.exists() || !file.canRead()) {
                    callback.onError(errorMessage, errorCode);
                    return;
                }

                try {
                    boolean checksumCorrect = true;
                    String currentChecksum = null;
                    // A null expected checksum skips verification and accepts the file; otherwise
                    // both digests are compared case-insensitively, e.g. "AB12" matches "ab12".
                    if (checksum != null) {
                        currentChecksum = Tools.getChecksum(file);
                        checksumCorrect = checksum.toLowerCase().equals(currentChecksum.toLowerCase());
                    }

                    if (checksumCorrect) {
                        // The file is moved before the checksum is cached and before onFinished,
                        // so a listener never sees success for a file not yet in storePath.
                        persistFile();
                        updateCachedChecksum();
                        callback.onFinished();
                        return;
                    } else {
                        errorMessage = String.format("Wrong checksum. Current: %s. Expected: %s", currentChecksum, checksum);
                        errorCode = -12;
                        Extension.warn(errorMessage);
                    }
                } catch (OutOfMemoryError e) {
                    Extension.warn(e.toString());
                    errorMessage = "No space left on device";
                    errorCode = -8;
                } catch (IOException e) {
                    Extension.warn(e.toString());
                    errorMessage = e.toString();
                }
                callback.onError(errorMessage, errorCode);
            }
        });

        // The URL becomes doInBackground's single argument; the work runs asynchronously and
        // execute returns immediately.
        task.execute(dlcUrl);
    }

    private String getTempName() {
        return filename + ".download";
    }

    @Override
    public String getType() {
        return TYPE;
    }
    //endregion

    //region helpers

    private boolean fileDownloaded() {
        File file = new File(storePath, filename);
        return file.exists() && file.canRead();
    }

    private void persistFile() {
        File tempFile = new File(tmpPath, getTempName());
        File destFile = new File(storePath, filename);

        // Any existing file at the destination is removed first, which is how forced downloads
        // replace the old copy.
        if (destFile.exists()) {
            destFile.delete();
        }

        destFile.getParentFile().mkdirs();
        Tools.moveFile(tempFile, destFile);
        // Listeners receive the absolute destination path.
        this.broadcaster.dispatchEvent("com.lantatra.dlc.DLC_FILE_ADDED", null, destFile.getAbsolutePath(), null);

        Extension.debug("dlc - %s persist file done at %s", filename, storePath);
    }

    private void updateCachedChecksum() {
        if (checksum == null) {
            return;
        }
        // Mode 0 is Context.MODE_PRIVATE; the checksum is keyed by the bare filename, so equal
        // filenames in different store paths share one entry.
        SharedPreferences settings = context.getSharedPreferences("dlc-preferences", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(filename, checksum);
        // commit writes synchronously, so the value is stored before onFinished is called.
        editor.commit();
    }
    //endregion
}
