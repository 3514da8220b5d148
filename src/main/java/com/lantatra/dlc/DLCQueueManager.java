/*
 * Builds a queue of DLC tasks from a manifest and runs them one at a time: it deletes old files,
 * downloads files whose cached checksum is missing or differs, and moves the listed package files.
 * After construction, init must receive the manifest before start is called. start arms a one-shot
 * Timer whose delay comes from SharedDelayHandler, and each timer run executes only the task at
 * the head of the list. The task callback removes tasks that finished or whose error was reported,
 * counts retries for other failures, and re-arms the timer, until an empty list triggers
 * onDLCFinished. The pause flag, the retry counter and the priority map are read on the timer
 * thread.
 */
package com.lantatra.dlc;

import android.content.Context;
import android.content.SharedPreferences;

import com.jesusla.ane.Extension;
import com.lantatra.dlc.connection.ConnectionChecker;
import com.lantatra.dlc.service.ServiceBroadcaster;
import com.lantatra.dlc.task.DownloadFileTask;
import com.lantatra.dlc.task.ITask;
import com.lantatra.dlc.task.ITaskCallback;
import com.lantatra.dlc.task.MovePackageFileTask;
import com.lantatra.dlc.task.RemoveOldFilesTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DLCQueueManager
{
    private static final String TAG = "DLCQueueManager";
    /**
     * Lower values run first once the list is sorted, so removal (-10) comes before package moves
     * (10). Without a sort, loadTasks already adds removal first and moves last.
     */
    private static final int PRIORITY_REMOVE_OLD_FILES = -10;
    private static final int PRIORITY_MOVE_PACKAGE_FILES = 10;

    /**
     * Pending tasks, where index 0 is always the next one executed. Tasks leave the list only
     * through the execute callbacks.
     */
    private List<ITask> tasks;
    private Context context;
    private DLCManifest manifest;
    private QueueHandler handler;
    private Timer timer;
    /**
     * Set while the head task executes. A timer run that finds it set does nothing, so timer runs
     * never start a second task.
     */
    private boolean processingTask;
    /**
     * Counts failures that were not reported as file errors. It is reset by a success, by a
     * reported error and by start.
     */
    private int filesRetries;
    private boolean isPaused;
    private ConnectionChecker connectionChecker;
    /**
     * Set by setFilesPriority. Only loadTasks clears it, and while it stays true every processTask
     * run re-sorts the list before picking.
     */
    private boolean evaluatePriorities;
    private ServiceBroadcaster broadcaster;
    private int allowedFilesRetries;
    private boolean canUseCellularData;
    /**
     * Only the values are used; each one is matched by substring against the file names of
     * download tasks.
     */
    private Map<String, FileDownloadPriority> filesDownloadPriority;

    /**
     * Builds no tasks yet; loadTasks runs only from init, which needs the manifest.
     */
    public DLCQueueManager(final Context context,
                           final ServiceBroadcaster broadcaster,
                           final int allowedFilesRetries,
                           final boolean canUseCellularData,
                           final ConnectionChecker connectionChecker)
    {
        tasks = new ArrayList<ITask>();
        filesDownloadPriority = new HashMap<String, FileDownloadPriority>();
        this.context = context;
        this.broadcaster = broadcaster;
        this.allowedFilesRetries = allowedFilesRetries;
        this.canUseCellularData = canUseCellularData;
        this.connectionChecker = connectionChecker;
        resetFilesRetriesCounter();
    }

    public void resetFilesRetriesCounter()
    {
        filesRetries = 0;
    }

    /**
     * Example: with an allowance of 3, this turns true once three retries have been counted.
     */
    public boolean allowedFilesRetriesReached()
    {
        return filesRetries >= allowedFilesRetries;
    }

    /**
     * Builds the whole queue from the manifest here; start then begins processing it.
     */
    public void init(final DLCManifest manifest)
    {
        this.manifest = manifest;
        loadTasks();
        Extension.debug("dlc queue - total tasks loaded: %d", tasks.size());
    }

    public void setHandler(final QueueHandler handler)
    {
        this.handler = handler;
    }

    private void removeOldFiles()
    {
        // A null list adds no removal task, while an empty list still adds one.
        final List<String> filesToDelete = manifest.getFilesToDelete();
        if (filesToDelete != null)
        {
            final ITask task = new RemoveOldFilesTask(context, broadcaster, filesToDelete);
            task.setPriority(PRIORITY_REMOVE_OLD_FILES);
            tasks.add(task);
        }
    }

    private void loadTasks()
    {
        // Added first so that, even without any sort, old files are removed before downloads
        // begin.
        removeOldFiles();

        final String dlcFolder = Tools
                .getExternalDLCPath(context).getAbsolutePath();
        final String dlcTempFolder = Tools.getExternalDLCTempPath(context)
                .getAbsolutePath();
        final String url = manifest.getContentUrl();
        Extension.debug("dlc content url: %s", url);

        for (final Map<String, String> fileInfo : manifest.getDlcFiles())
        {
            final String name = fileInfo.get("name");
            final File file = new File(dlcFolder, name);
            // The canonical-path check turns away names such as ../x that resolve outside the DLC
            // folder, and such entries get no task.
            if (!isInsideFolder(new File(dlcFolder), file))
            {
                Extension.warn("dlc file %s is outside the dlc folder, skipping", name);
                continue;
            }
            final String checksum = fileInfo.get("checksum");

            // A file counts as done only when it exists, is readable and its checksum cached in
            // preferences matches; the file's bytes are not hashed here.
            if (file.exists() && file.canRead() && checksumMatches(name, checksum))
            {
                // already downloaded and verified, nothing to do
            }
            else
            {
                // The optional urlname lets the remote name differ from the local one. It is
                // appended straight to the content URL, so any separator must already be part of
                // the URL.
                String urlName = fileInfo.get("urlname");
                if (urlName == null)
                    urlName = name;

                final ITask task = new DownloadFileTask(context, broadcaster, name,
                                                          url + urlName, dlcFolder,
                                                          dlcTempFolder, checksum, true,
                                                          canUseCellularData,
                                                          connectionChecker);
                tasks.add(task);
            }
        }

        final List<String> renameFileList = manifest.getBakFiles();
        if (renameFileList != null)
        {
            for (final String name : renameFileList)
            {
                final ITask task = new MovePackageFileTask(context, broadcaster, name);
                task.setPriority(PRIORITY_MOVE_PACKAGE_FILES);
                tasks.add(task);
            }
        }

        // Priorities given before init are applied here and the flag is cleared.
        if (evaluatePriorities)
        {
            evaluatePriorities = false;
            processPriorities();
        }
    }

    private boolean isInsideFolder(final File folder, final File file)
    {
        try
        {
            // The trailing separator keeps a sibling from passing as a prefix: folder /a/dlc gives
            // /a/dlc/, so /a/dlc2/x fails and /a/dlc/x passes.
            final String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * A null expected checksum counts as a match, so such a file is kept whenever it exists.
     * Otherwise the checksum cached in dlc-preferences under the file name is compared ignoring
     * case, and a missing entry means no match.
     */
    private boolean checksumMatches(final String filename, final String checksum)
    {
        if (checksum != null)
        {
            final SharedPreferences preferences = context
                    .getSharedPreferences("dlc-preferences", Context.MODE_PRIVATE);

            if (preferences.contains(filename))
            {
                final String prefChecksum = preferences.getString(filename, null)
                                                         .toLowerCase();
                final String cfgChecksum = checksum.toLowerCase();
                final boolean matches = cfgChecksum.equals(prefChecksum);

                if (!matches)
                {
                    Extension.debug(
                            "existing file %s wrong checksum. current: %s, expected: %s", filename,
                            prefChecksum, checksum);
                }

                return matches;
            }
            Extension.debug("file %s no cached checksum", filename);
            return false;
        }

        return true;
    }

    /**
     * Resets the retry counter and arms the timer, so the first task runs after the shared delay.
     */
    public void start()
    {
        resetFilesRetriesCounter();
        scheduleTimer();
    }

    /**
     * Cancels only the pending timer run. A task that is already executing carries on, and its
     * callback may arm a new timer.
     */
    public synchronized void stop()
    {
        if (timer != null)
            timer.cancel();
    }

    /**
     * The previous Timer is cancelled before a new one is made, so each manager has at most one
     * pending run. Success and reported errors reset the FILES delay that is read here.
     */
    private synchronized void scheduleTimer()
    {
        stop();

        final int delay = SharedDelayHandler
                .getNextDelay(SharedDelayHandler.FILES);

        timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                if (!processingTask)
                    processTask(0);
            }
        }, delay);

        Extension.debug("scheduled task delay: %d", delay);
    }

    private void printTasks()
    {
        for (final ITask task : tasks)
            Extension.debug("(%s) %s", task.getType(), task.getData());
    }

    private void processPriorities()
    {
        Extension.debug("before process priorities");
        printTasks();

        // For each priority entry, only the first DownloadFileTask in list order whose file name
        // contains the entry's name takes that priority; later matches keep their own.
        for (final FileDownloadPriority fileDP : filesDownloadPriority.values())
        {
            Extension.debug("processing priority %s", fileDP.getFilename());

            boolean fileFound = false;
            for (final ITask task : tasks)
            {
                if (task instanceof DownloadFileTask && !fileFound)
                {
                    if (task != null
                            && ((DownloadFileTask) task).getFilename().contains(fileDP.getFilename()))
                    {
                        task.setPriority(fileDP.getPriority());
                        fileFound = true;
                    }
                }
            }
        }

        // Sorts ascending by priority. Collections.sort is stable, so tasks with equal priority
        // keep their insertion order.
        Collections.sort(tasks, new Comparator<ITask>()
        {
            @Override
            public int compare(ITask t1, ITask t2)
            {
                return t1.getPriority() - t2.getPriority();
            }
        });

        Extension.debug("after process priorities");
        printTasks();
    }

    /**
     * Runs on the timer thread. When paused it returns without re-arming, so after setPause(false)
     * nothing runs until start or some other call schedules the timer again.
     */
    private void processTask(int pos)
    {
        if (isPaused)
        {
            Extension.debug("dlc queue is paused");
            return;
        }

        if (evaluatePriorities)
        {
            synchronized (tasks)
            {
                processPriorities();
            }
        }

        if (tasks.size() > 0)
        {
            processingTask = true;
            // Always the head of the list, which after a sort is the task with the lowest priority
            // value.
            final ITask task = tasks.get(0);
            Extension.debug("dlc queue - processing task type: %s", task.getType());

            task.execute(new ITaskCallback()
            {
                @Override
                public void onFinished()
                {
                    // A success resets both the retry counter and the shared delay, so the next
                    // task waits only the base delay.
                    resetFilesRetriesCounter();
                    SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);

                    Extension.debug("dlc queue - task finished succesfully");

                    final ITask finishedTask = tasks.remove(tasks.indexOf(task));

                    // Type is compared with ==, so this relies on the task returning the
                    // DownloadFileTask.TYPE instance itself.
                    if (handler != null && finishedTask.getType() == DownloadFileTask.TYPE)
                        handler.onFileFinished((File) finishedTask.getData());

                    // Cleared before scheduling, as in onError, so a timer that fires at once
                    // does not skip its run.
                    processingTask = false;

                    scheduleTimer();
                }

                @Override
                public void onError(final String errorMsg, final int errorCode)
                {
                    // Cleared first so that the timer re-armed below is free to run the head task
                    // again.
                    processingTask = false;

                    // A reported error drops the task and moves on. Any other error leaves the
                    // task at the head so it is retried.
                    if (mustReportFileError(errorCode))
                    {
                        Extension.warn(
                                "dlc queue - task failed - reporting file error. Code: %d, Msg: %s",
                                errorCode, errorMsg);
                        resetFilesRetriesCounter();
                        SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
                        final ITask failedTask = tasks.remove(tasks.indexOf(task));

                        if (handler != null && failedTask.getType() == DownloadFileTask.TYPE)
                            handler.onFileError((File) failedTask.getData(), errorMsg, errorCode);
                    }
                    else
                    {
                        // Example with an allowance of 2: the first two failures raise the counter
                        // to 2 and retry. The third finds 2 < 2 false, notifies the handler and
                        // returns without re-arming, which stops the queue until start is called.
                        if (filesRetries < allowedFilesRetries)
                        {
                            Extension.debug("dlc queue - task failed - retrying");
                            filesRetries++;
                        }
                        else
                        {
                            SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
                            Extension.warn("dlc queue - task failed - download file retries reached");
                            if (handler != null)
                                handler.onAllowedFilesRetriesReached();
                            return;
                        }
                    }

                    scheduleTimer();
                }
            });
        }
        else
        {
            // With the list empty, the timer is cancelled and the handler is told DLC is finished;
            // nothing arms the timer again.
            timer.cancel();
            if (handler != null)
                handler.onDLCFinished();
        }
    }

    /**
     * Codes -13 and -8 are reported at once. Code -12 is reported only after the retry allowance
     * is used up, so before that it is retried like any other code.
     */
    private boolean mustReportFileError(final int errorCode)
    {
        return errorCode == -13
            || (errorCode == -12 && allowedFilesRetriesReached())
            || errorCode == -8;
    }

    /**
     * onFileFinished and onFileError are called only for download tasks, with the task's data
     * passed as a File.
     */
    public interface QueueHandler
    {
        public void onDLCFinished();

        public void onFileFinished(File file);

        public void onFileError(File file, String error, int errorCode);

        public void onAllowedFilesRetriesReached();
    }

    /**
     * Checked only when a timer run starts, so a task that is already executing is not
     * interrupted.
     */
    public void setPause(final boolean pause)
    {
        isPaused = pause;
    }

    /**
     * Replaces the whole map, which is applied at the next loadTasks or the next task pick.
     */
    public void setFilesPriority(final Map<String, FileDownloadPriority> filesDownloadPriority)
    {
        this.filesDownloadPriority = filesDownloadPriority;
        evaluatePriorities = true;
    }

}
