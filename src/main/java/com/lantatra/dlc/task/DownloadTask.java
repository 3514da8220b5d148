/*
 * Fetches one URL into a local file on an AsyncTask background thread and reports a boolean result
 * with an error message and code back on the main thread. doInBackground requests the bytes after
 * the file's current length and checks free disk space against the expected size. It then appends
 * the body in 4 KB chunks while publishing percentage progress. It records -13 for a 404, the HTTP
 * status for other bad responses and -8 for out-of-space failures, and onPostExecute hands these
 * to the TaskResponse.
 */
package com.lantatra.dlc.task;

import android.os.AsyncTask;

import com.jesusla.ane.Extension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, Boolean> {

    public interface TaskResponse {
        void onCompleted(Boolean result, String errorMessage, int errorId);
    }

    //region FIELDS
    private String path;
    private TaskResponse callback;
    /**
     * errorMessage and errorCode are written on the background thread and read in onPostExecute;
     * they stay null and 0 when no failure was classified.
     */
    private String errorMessage;
    private int errorCode;
    //endregion

    //region public methods
    public DownloadTask(String path, TaskResponse callback) {
        this.path = path;
        this.callback = callback;
    }
    //endregion

    //region AsyncTask override
    @Override
    protected Boolean doInBackground(String... strings) {
        long expectedSize;
        long downloaded = 0;
        int len = 0;
        boolean result = false;
        errorMessage = null;
        errorCode = 0;
        File downloadFile = new File(path);
        try {
            URL downloadUrl = new URL(strings[0]);
            HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
            connection.setRequestMethod("GET");
            // Asking for bytes from the current length lets a partly written file be resumed; for
            // an empty file the header is "bytes=0-".
            connection.setRequestProperty("Range", "bytes=" + downloadFile.length() + "-");
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                Extension.debug("Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                errorMessage = connection.getResponseMessage();
                // Example: 404 maps to -13, while 500 is reported as 500 itself.
                errorCode = connection.getResponseCode() == 404 ? -13 : connection.getResponseCode();
                return false;
            }

            InputStream input = connection.getInputStream();
            downloaded = downloadFile.length();
            String contentRange = connection.getHeaderField("Content-Range");
            if (contentRange != null) {
                // With Content-Range the body holds only the remaining bytes, so the total is what
                // is on disk plus the body length: 1000 bytes present plus 4000 sent gives 5000.
                // getContentLength returns -1 when the length is unknown, which passes the space
                // check and disables progress.
                expectedSize = (int) (downloaded + connection.getContentLength());
            } else {
                Extension.debug("Server doesn't support 'Content-Range. skipping bytes already downloaded before'");
                expectedSize = connection.getContentLength();
            }

            long diskAvailableSpace = downloadFile.getParentFile().getFreeSpace();
            Extension.debug("File: %s. Expected download size %d", downloadUrl, expectedSize);
            Extension.debug("Available disk space %d", diskAvailableSpace);

            if (expectedSize > diskAvailableSpace) {
                Extension.warn("There is no space available to download file to disk. File: %s", downloadUrl);
                fillMessageAndCodeForENOSPC();
                return false;
            }

            // Append mode keeps bytes already present in the file.
            OutputStream out = new FileOutputStream(downloadFile, true);
            byte data[] = new byte[4096];
            while (true) {
                len = input.read(data);
                if (len == -1) break;

                downloaded += len;
                out.write(data, 0, len);
                out.flush();

                if (expectedSize > 0) {
                    // Example: 2048 of 8192 bytes publishes 25.
                    publishProgress((int) (100 * downloaded / expectedSize));
                }
            }

            connection.disconnect();
            out.close();
            input.close();
            result = true;
        } catch (IOException e) {
            // String.valueOf turns a null exception message into "null", so the contains checks
            // below never throw; running out of space is also assumed when usable space is below
            // the bytes counted so far.
            Extension.warn(e.toString());
            // Report disk-full failures as out of space
            if (String.valueOf(e.getMessage()).contains("ENOSPC")
                || String.valueOf(e.getMessage()).contains("space")
                || downloadFile.getUsableSpace() < downloaded)
            {
                fillMessageAndCodeForENOSPC();
            }
        } catch (Exception e) {
            // Any other failure leaves result false with no message and code 0.
            Extension.warn(e.toString());
        }

        return result;
    }

    private void fillMessageAndCodeForENOSPC() {
        errorMessage = "No space left on device";
        errorCode = -8;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onCompleted(result, errorMessage, errorCode);
        }
    }
    //endregion
}
