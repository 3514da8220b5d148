/*
 * Abstract entry point for downloading DLC content: createDownloader picks the concrete
 * implementation, which receives the context and the per-DLC file priority map and must supply
 * start and updateFilesPriority.
 */
package com.lantatra.dlc.downloader;

import android.content.Context;

import com.jesusla.ane.Extension;
import com.lantatra.dlc.FileDownloadPriority;

import java.util.Map;

import org.json.JSONArray;

/**
 * Base for downloaders; the factory returns the LegacyDownloader, which hands work to DownloaderService.
 */
public abstract class Downloader {

    //region DEFINITIONS
    public static Downloader createDownloader(Context context, Map<String, Map<String, FileDownloadPriority>> filesPriorities) {
        return new LegacyDownloader(context, filesPriorities);
    }
    //endregion

    //region FIELDS
    protected Map<String, Map<String, FileDownloadPriority>> dlcFilesPriorities;
    protected Context context;
    //endregion

    protected Downloader(Context context, Map<String, Map<String, FileDownloadPriority>> filesPriorities) {
        this.context = context;
        this.dlcFilesPriorities = filesPriorities;
    }

    /**
     * The base implementation only logs, so a subclass needing cleanup must override it.
     */
    public void stop() {
        Extension.debug("Downloader stopped");
    }

    public abstract void start(JSONArray dlcs);
    /**
     * Takes no arguments; the priority data available to implementations is the dlcFilesPriorities
     * map held here.
     */
    public abstract void updateFilesPriority();
}
