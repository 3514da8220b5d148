/*
 * Builds the state of one downloadable package from DLCData: the constructor reads the config JSON
 * for "useCellularData", creates the DLCManifest and creates a DLCQueueManager with the handler
 * passed in. init loads the manifest or, once it is loaded, reports it through the callback;
 * download starts the queue only after the manifest is initialized. Manifest failures are retried
 * on a Timer with the backoff shared through SharedDelayHandler until allowedManifestRetries is
 * reached. stop and setComplete cancel that timer and stop the queue. A failed construction leaves
 * manifest null, which turns every later init or download into a no-op.
 */
package com.lantatra.dlc;

import android.content.Context;

import com.jesusla.ane.Extension;
import com.lantatra.dlc.connection.ConnectionChecker;
import com.lantatra.dlc.service.ServiceBroadcaster;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One DLC: its manifest, the queue that downloads its files, its retries and its pause.
 */
public class DLCElement {

    public interface DLCElementCallback {
        void onManifestReady(DLCElement element);

        /**
         * A null message means the manifest is tried again; a message means the DLC has failed.
         */
        void onManifestError(DLCElement element, String message, int errorCode);
    }

    private final DLCData data;
    private final ServiceBroadcaster broadcaster;
    private final int allowedManifestRetries;
    private final DLCElementCallback callback;
    private final DLCQueueManager queueManager;
    /**
     * Null when the config JSON or the manifest's own setup failed; isAvailable checks this before
     * any use.
     */
    private DLCManifest manifest;
    private int manifestRetries;
    /**
     * Holds the pending manifest retry; it is set inside the synchronized onManifestError and
     * cleared by resetRetriesTimers.
     */
    private Timer retryTimer;
    private boolean complete;

    public DLCElement(Context context, ServiceBroadcaster broadcaster, DLCData data, int allowedManifestRetries,
                      DLCElementCallback callback, int allowedFilesRetries, DLCQueueManager.QueueHandler queueHandler,
                      ConnectionChecker connectionChecker) {
        this.data = data;
        this.broadcaster = broadcaster;
        this.allowedManifestRetries = allowedManifestRetries;
        this.callback = callback;

        // Stays true when the config cannot be parsed, so the queue manager below still gets a
        // value.
        boolean canUseCellularData = true;
        try {
            JSONObject config = new JSONObject(data.getConfig());
            canUseCellularData = config.optBoolean("useCellularData", true);
            manifest = new DLCManifest(context, broadcaster, data.getId(), config, canUseCellularData, connectionChecker);
        } catch (JSONException e) {
            // On bad config JSON the init error goes out with code -3 and manifest stays null, so
            // this element is never available.
            broadcaster.fatalError("com.lantatra.dlc.DLC_INIT_ERROR", e.getMessage(), -3, data.getId());
        } catch (DLCManifest.InitializationException e) {
            // already reported by DLCManifest
        }

        // Built even when the manifest failed, so setPause, stop and the retry counters work on
        // every element.
        queueManager = new DLCQueueManager(context, broadcaster, allowedFilesRetries, canUseCellularData, connectionChecker);
        queueManager.setHandler(queueHandler);
    }

    public String getId() {
        return data.getId();
    }

    public boolean mustFetchManifestOnly() {
        return data.mustFetchManifestOnly();
    }

    /**
     * A null other counts as lower; equal priorities don't outrank each other.
     */
    public boolean hasMorePriorityThan(DLCElement other) {
        // With priorities 5 and 5 both directions return false, so neither element displaces the
        // other.
        return other == null || data.getPriority() > other.data.getPriority();
    }

    /**
     * Whether the DLC was built whole and has not completed.
     */
    public boolean isAvailable() {
        return manifest != null && !complete;
    }

    public boolean canBeActive() {
        // With allowedManifestRetries 3, the third counted manifest failure sets manifestRetries
        // to 3 and this turns false.
        return isAvailable() && manifestRetries < allowedManifestRetries && !queueManager.allowedFilesRetriesReached();
    }

    public void setComplete() {
        complete = true;
        // Stopping cancels a pending retry timer; its init would return early anyway, since
        // isAvailable is now false.
        stop();
    }

    public void setPause(boolean pause) {
        queueManager.setPause(pause);
    }

    public void resetRetriesCounters() {
        // Only the counters are cleared here; a scheduled retry keeps running until
        // resetRetriesTimers cancels it.
        manifestRetries = 0;
        queueManager.resetFilesRetriesCounter();
    }

    public synchronized void resetRetriesTimers() {
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
    }

    public void setFilesPriority(Map<String, FileDownloadPriority> filesPriority) {
        queueManager.setFilesPriority(filesPriority);
    }

    /**
     * Loads the manifest, or, once it is loaded, announces it again so the handler can resume
     * the active DLC.
     */
    public void init() {
        if (!isAvailable()) {
            return;
        }
        if (manifest.IsInitialized()) {
            callback.onManifestReady(this);
        } else if (!manifest.isInitializing()) {
            // Reached only when the manifest is neither initialized nor loading, so a retry timer
            // that fires during a running load does not start a second one.
            loadManifest();
        }
    }

    public void download() {
        if (!isAvailable()) {
            return;
        }
        if (manifest.IsInitialized()) {
            queueManager.start();
        } else {
            // Before the manifest is ready this only loads it; the queue starts on a later
            // download call.
            init();
        }
    }

    /**
     * Shares the lock with onManifestError, so a retry cannot be scheduled while the timer is
     * being cancelled.
     */
    public synchronized void stop() {
        resetRetriesTimers();
        queueManager.stop();
    }

    private void loadManifest() {
        manifest.load(new DLCManifest.ManifestCallback() {
            @Override
            public void onReady() {
                // After a success the shared manifest backoff restarts, so the next manifest
                // failure of any element retries with no delay.
                SharedDelayHandler.resetDelay(SharedDelayHandler.MANIFEST);
                // The queue gets the loaded manifest before the backup files are deleted, and the
                // callback is told last.
                queueManager.init(manifest);
                // The tasks hold the files to delete, so the previous manifest is no longer needed.
                manifest.deleteBakFiles();
                callback.onManifestReady(DLCElement.this);
            }

            @Override
            public void onError(String message, int error) {
                onManifestError(message, error);
            }
        }, data.mustForceUpdate());
    }

    /**
     * Counts the failure and either schedules another init or gives up with a fatal broadcast.
     * With allowedManifestRetries 3, failures one and two are retried and the third gives up;
     * error -13 gives up at once without counting.
     */
    private synchronized void onManifestError(String message, int errorCode) {
        // A manifest that is not on the server (-13) is not tried again.
        if (errorCode != -13 && ++manifestRetries < allowedManifestRetries) {
            // The delay comes from a counter shared by every element: from a reset, successive
            // failures wait 0, 250, 500 ms and so on, doubling up to 16000 ms, so failures of
            // other DLCs lengthen this one's wait.
            int delay = SharedDelayHandler.getNextDelay(SharedDelayHandler.MANIFEST);
            Extension.debug("%s manifest failed (%d), retrying in %d ms", getId(), errorCode, delay);
            retryTimer = new Timer();
            retryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's thread, not the caller's, and reloads only if the
                    // element is still available and its manifest is not loading.
                    init();
                }
            }, delay);
            // Sent right after scheduling; with a delay of 0 the retry may already be running when
            // the handler hears of it.
            callback.onManifestError(this, null, errorCode);
        } else {
            broadcaster.fatalError("com.lantatra.dlc.DLC_MANIFEST_ERROR", message, errorCode, getId());
            // A null message is replaced, so the handler cannot take this final failure for a
            // retry, which a null message signals.
            callback.onManifestError(this, message != null ? message : "Manifest error", errorCode);
        }
    }
}
