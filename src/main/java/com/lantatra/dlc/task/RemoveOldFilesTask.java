/*
 * Deletes, by name, files under the external DLC folder that Tools.getExternalDLCPath returns,
 * then reports onFinished. Missing files and failed deletions are passed over, so once every name
 * has been tried the task reports onFinished rather than onError.
 */
package com.lantatra.dlc.task;

import android.content.Context;

import com.jesusla.ane.Extension;
import com.lantatra.dlc.Tools;
import com.lantatra.dlc.service.ServiceBroadcaster;

import java.io.File;
import java.util.List;

/**
 * Deletes from the DLC folder the files that the new manifest no longer lists.
 */
public class RemoveOldFilesTask implements ITask {

    private final Context context;
    private final List<String> filesToDelete;
    /**
     * Stays 0 until setPriority is called.
     */
    private int priority;

    public RemoveOldFilesTask(Context context, ServiceBroadcaster broadcaster, List<String> filesToDelete) {
        this.context = context;
        this.filesToDelete = filesToDelete;
    }

    @Override
    public void execute(ITaskCallback callback) {
        File dlcFolder = Tools.getExternalDLCPath(context);
        for (String name : filesToDelete) {
            // Each name is resolved against the folder, so a name containing separators points
            // into a subfolder.
            File file = new File(dlcFolder, name);
            // Only successful deletions are logged; a missing file or a failed delete neither
            // stops the loop nor fails the task.
            if (file.exists() && file.delete()) {
                Extension.debug("dlc - old file %s removed", name);
            }
        }
        callback.onFinished();
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public String getType() {
        return "RemoveOldFiles";
    }

    @Override
    public Object getData() {
        // Returns the list given to the constructor itself, not a copy.
        return filesToDelete;
    }
}
