/*
 * On creation the service starts a MigrationTool and then builds the DownloaderServicesHelper,
 * naming itself as the helper's callbacks and connectivity handler. Starts feed DLCs to the
 * helper, a bound client's priority messages reach the helper through the Messenger, and network
 * changes resume or pause the helper's DLC elements. When the helper reports completion the
 * service stops itself, and on destruction it stops and then disposes the helper.
 */
package com.lantatra.dlc.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.jesusla.ane.Extension;
import com.lantatra.dlc.FilesPriorityContainerParcelable;
import com.lantatra.dlc.MigrationTool;
import com.lantatra.dlc.connection.IConnectivityState;

/**
 * Runs the DLC downloads that LegacyDownloader starts: each start adds the DLCs in its
 * "dlcsData" extra, message 1 carries new file priorities, and the service stops itself when
 * every DLC is done.
 */
public class DownloaderService extends Service implements DownloaderServicesHelper.DownloaderHelperCallbacks, IConnectivityState {

    public static final int MSG_FILES_PRIORITY = 1;

    private DownloaderServicesHelper helper;

    /**
     * The Handler runs on the main looper, so priority messages are handled on the same thread as
     * the service's lifecycle callbacks.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handleMessage));

    @Override
    public void onCreate() {
        super.onCreate();
        new MigrationTool(this).start();
        helper = new DownloaderServicesHelper(this, this);
        helper.setConnectivityHandler(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // init runs only when addDLCs reports that it took the extras; a start with no intent or
        // no extras does nothing.
        if (intent != null && intent.getExtras() != null && helper.addDLCs(intent.getExtras())) {
            helper.init();
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // downloads resume only on a new start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private boolean handleMessage(Message message) {
        // Returning false leaves any other message code unhandled.
        if (message.what != MSG_FILES_PRIORITY) {
            return false;
        }
        Bundle data = message.getData();
        // Without the app's class loader the Bundle cannot unmarshal the app's own Parcelable
        // classes.
        data.setClassLoader(getClassLoader());
        FilesPriorityContainerParcelable container = data.getParcelable("filesPriorityMap");
        // A message without the container is consumed but changes nothing.
        if (container != null) {
            helper.setFilesPriority(container.getMap());
        }
        return true;
    }

    @Override
    public void OnDownloaderComplete() {
        Extension.debug("DownloaderService - all DLCs done, stopping");
        stopSelf();
    }

    @Override
    public void onAvailable() {
        helper.getDLCElementsHandler().resume();
    }

    @Override
    public void onLost() {
        helper.getDLCElementsHandler().pause();
    }

    @Override
    public void onDestroy() {
        // The helper is stopped before it is disposed.
        helper.stop();
        helper.dispose();
        super.onDestroy();
    }
}
