/*
 * Glue used by a Service to run DLC downloads: it owns a broadcaster for events, a connection
 * checker and a DLCElementsHandler that receives both. The service passes serialized DLC lists
 * into addDLCs, and init, setFilesPriority and stop forward to the handler. When the handler
 * reports that every DLC is done, a DLC_STOP event is broadcast and the service's
 * OnDownloaderComplete callback fires. dispose releases the connection checker.
 */
package com.lantatra.dlc.service;

import android.app.Service;
import android.content.Context;
import android.os.Bundle;

import com.jesusla.ane.Extension;
import com.lantatra.dlc.DLCData;
import com.lantatra.dlc.DLCElementsHandler;
import com.lantatra.dlc.FileDownloadPriority;
import com.lantatra.dlc.connection.ConnectionChecker;
import com.lantatra.dlc.connection.IConnectivityState;
import com.lantatra.dlc.exceptions.DLCDataDeserializationException;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class DownloaderServicesHelper {

    //region DEFINITIONS
    public interface DownloaderHelperCallbacks {
        void OnDownloaderComplete();
    }
    //endregion

    //region FIELDS
    private DownloaderHelperCallbacks callbacks;
    private DLCElementsHandler dlcsElementsHandler;
    private ServiceBroadcaster broadcaster;
    private ConnectionChecker connectionChecker;
    private Service service;
    //endregion

    public DLCElementsHandler getDLCElementsHandler() {
        return this.dlcsElementsHandler;
    }

    //region constructor
    public DownloaderServicesHelper(Service service, DownloaderHelperCallbacks callbacks) {
        this.service = service;
        this.callbacks = callbacks;
        // The broadcaster and connection checker must exist before createDLCSElementHandler, which
        // hands both to the DLCElementsHandler constructor.
        this.broadcaster = new ServiceBroadcaster(service);
        this.connectionChecker = ConnectionChecker.createConnectionChecker(service);
        createDLCSElementHandler();
    }
    //endregion

    //region public service methods
    public boolean addDLCs(Bundle intent) {
        // Expects the bundle's "dlcsData" entry to be a JSON array string whose elements are
        // themselves serialized DLCData strings.
        JSONException dlcInitError = null;
        DLCDataDeserializationException dataDeserializationException = null;
        try {
            String dlcsData = intent.getString("dlcsData");
            JSONArray dlcsArray = new JSONArray(dlcsData);
            int dlcsCount = dlcsArray.length();

            // Stops at the first element that fails; DLCs added before it stay in the handler, so
            // a false result can still leave a partial set added.
            for(int i = 0; i < dlcsCount; i++) {
                String dlcData = dlcsArray.getString(i);
                DLCData data = DLCData.deserialize(dlcData);
                dlcsElementsHandler.addDLC(data);
            }
        } catch (JSONException e) {
            dlcInitError = e;
        } catch (DLCDataDeserializationException e) {
            dataDeserializationException = e;
        }

        // Either failure is logged, broadcast as DLC_INIT_ERROR with its message, and reported as
        // false; an empty array adds nothing and returns true.
        if (dlcInitError != null || dataDeserializationException != null) {
            Exception exception = dlcInitError != null ? dlcInitError : dataDeserializationException;
            Extension.warn(exception.getMessage());
            exception.printStackTrace();
            broadcaster.dispatchEvent("com.lantatra.dlc.DLC_INIT_ERROR", exception.getMessage(), 0);
            return false;
        }

        return true;
    }

    public boolean isConnected() { return this.connectionChecker.isConnected(); }

    /**
     * The handler is stored on the checker, which calls its onAvailable or onLost only on
     * transitions between connected and disconnected.
     */
    public void setConnectivityHandler(IConnectivityState handler) {
        this.connectionChecker.setHandler(handler);
    }

    public void dispose() {
        if (connectionChecker != null) {
            connectionChecker.dispose();
        }
    }

    public void init() {
        dlcsElementsHandler.init();
    }

    public void setFilesPriority(Map<String, Map<String, FileDownloadPriority>> dlcFilesPriorities) {
        dlcsElementsHandler.setFilesPriority(dlcFilesPriorities);
    }

    public void stop() {
        dlcsElementsHandler.stop();
    }
    //endregion

    //region helpers
    private void createDLCSElementHandler() {
        // The null guard keeps a single handler per helper even if this is called again.
        if (dlcsElementsHandler == null) {
            Context context = service.getBaseContext();
            // The anonymous completion handler captures this helper, so completion always ends
            // through finishDownloader with a stop event.
            dlcsElementsHandler = new DLCElementsHandler(context, broadcaster, new DLCElementsHandler.DownloadFileHandler() {
                @Override
                public void onDLCsCompleted() {
                    Extension.debug("all dlcs downloaded");
                    finishDownloader(true);
                }
            }, connectionChecker);
        }
    }

    /**
     * With true, DLC_STOP is broadcast before the service callback runs; the only caller passes
     * true.
     */
    private void finishDownloader(boolean stopDownloader) {
        Extension.debug("finishing downloader");
        if (stopDownloader) {
            broadcaster.dispatchEvent("com.lantatra.dlc.DLC_STOP", null, 0);
        }

        this.callbacks.OnDownloaderComplete();
    }
    //endregion
}
