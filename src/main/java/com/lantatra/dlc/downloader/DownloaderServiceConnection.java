package com.lantatra.dlc.downloader;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/**
 * Gives the LegacyDownloader the service's Messenger once bound, and sends it the file priorities
 * held so far.
 */
public class DownloaderServiceConnection implements ServiceConnection {

    private final LegacyDownloader downloader;

    public DownloaderServiceConnection(LegacyDownloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        downloader.serviceMessenger = new Messenger(service);
        downloader.updateFilesPriority();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        downloader.serviceMessenger = null;
    }
}
