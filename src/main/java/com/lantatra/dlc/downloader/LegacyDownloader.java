/*
 * Hands DLC downloads to DownloaderService. start passes the DLC list as a JSON string extra and
 * both starts and binds the service, stop unbinds it, and updateFilesPriority sends the shared
 * priority map over the service Messenger once one is available.
 */
package com.lantatra.dlc.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.belbeza.gs.plugin.core.logger.Logger;

import com.lantatra.dlc.FileDownloadPriority;
import com.lantatra.dlc.FilesPriorityContainerParcelable;
import com.lantatra.dlc.service.DownloaderService;

import java.util.Map;

import org.json.JSONArray;

public class LegacyDownloader extends Downloader {

    boolean bound;
    Messenger serviceMessenger;

    public LegacyDownloader(Context context, Map<String, Map<String, FileDownloadPriority>> dlcFilesPriorities) {
        super(context, dlcFilesPriorities);
    }

    private ServiceConnection connection = new DownloaderServiceConnection(this);

    @Override
    public void start(JSONArray dlcsData) {
        Bundle extras = new Bundle();
        extras.putString("dlcsData", dlcsData.toString());
        Intent intent = new Intent(context, DownloaderService.class);
        intent.putExtras(extras);

        // Starting the service as well as binding it keeps the service running after stop unbinds;
        // each start call delivers the new dlcsData, while the bound flag prevents a second bind.
        context.startService(intent);

        if (!bound)
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void stop() {
        if (bound) {
            bound = false;
            serviceMessenger = null;
            Logger.debug("Unbinding DLC service");
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                Logger.error(e.toString());
            }
        }
    }

    @Override
    public void updateFilesPriority() {
        // Nothing is sent before serviceMessenger is set or while there are no priorities, so
        // calls made before the connection is up are dropped, not queued.
        if (serviceMessenger == null || dlcFilesPriorities.isEmpty()) return;

        Message serviceMessageMap = Message.obtain(null, DownloaderService.MSG_FILES_PRIORITY);
        Bundle bundle = new Bundle();
        bundle.putParcelable("filesPriorityMap", FilesPriorityContainerParcelable.build(dlcFilesPriorities));
        serviceMessageMap.setData(bundle);

        try {
            serviceMessenger.send(serviceMessageMap);
        } catch (RemoteException e) {
            Logger.error(e.getMessage());
            e.printStackTrace();
        }
    }
}
