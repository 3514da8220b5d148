/*
 * Copies a bundled asset of the given name into the external DLC folder, but only when no file of
 * that name is there yet, and then announces the new file through the broadcaster. Whether the
 * copy happens, is skipped or fails with an IOException, execute always ends by calling the
 * callback's onFinished, so a runner waiting on it is never left hanging.
 */
package com.lantatra.dlc.task;

import android.content.Context;

import com.belbeza.gs.plugin.core.logger.Logger;

import com.lantatra.dlc.Tools;
import com.lantatra.dlc.service.ServiceBroadcaster;

import java.io.File;
import java.io.IOException;

public class MovePackageFileTask implements ITask {
	private Context context;
	private ServiceBroadcaster broadcaster;
	private String filename;
	private int priority;
	public MovePackageFileTask(Context context, ServiceBroadcaster broadcaster, String filename) {
		this.context = context;
		this.broadcaster = broadcaster;
		this.filename = filename;
	}

	@Override
	public void execute(ITaskCallback callback) {
		try {
			File f = new File(Tools.getExternalDLCPath(context), filename);
			// An existing file is never overwritten, so a copy made on an earlier run is kept.
			if (!f.exists()) {
				f.getParentFile().mkdirs();
				Tools.copyFile(context.getAssets().open(filename), f, true);
				// The event is sent only after copyFile returns without throwing, and carries the
				// absolute destination path.
				broadcaster.dispatchEvent("com.lantatra.dlc.DLC_FILE_ADDED", null, f.getAbsolutePath(), null);
				Logger.info("Moved file %s from package to %s", filename, f.getAbsolutePath());
			} else {
				Logger.info("Can't move package file %s, already exists at %s", filename, f.getAbsolutePath());				
			}
		} catch (IOException e) {
			Logger.error("Can't move package file %s to DLC folder. %s", filename, e.getMessage());
		}
		callback.onFinished();
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public String getType() {
		return MovePackageFileTask.class.getName();
	}

	@Override
	public void setPriority(int p) {
		this.priority = p;
	}

	@Override
	public Object getData() {
		return null;
	}

	public void setContext(Context mContext) {
		
	}
}
