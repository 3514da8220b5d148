package com.lantatra.dlc;

import android.content.Context;

import com.jesusla.ane.Extension;
import com.lantatra.dlc.connection.ConnectionChecker;
import com.lantatra.dlc.service.ServiceBroadcaster;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class handles all the DLCElements received and manage the flow (adding a new one, sorting the dlcs or handling
 * the active dlc).
 *
 */
public class DLCElementsHandler {

    /**
     * Max number of allowed retries while downloading manifest of a DLCElement
     */
    public final static int ALLOWED_MANIFEST_RETRIES = 3;

    /**
     * Max number of allowed retries while downloading files of a DLCElement
     */
    public final static int ALLOWED_FILES_RETRIES = 4;

    //Download files interface callback
    private DownloadFileHandler downloadedFileHandler;

    //Application context
    private Context context;

    //Broadcaster
    private ServiceBroadcaster broadcaster;

    private ConnectionChecker connectionChecker;

    //Active DLC
    private DLCElement activeDlc;

    //DLCElements list
    private final List<DLCElement> dlcs;

    public DLCElementsHandler(Context context, ServiceBroadcaster broadcaster, DownloadFileHandler handler, ConnectionChecker connectionChecker)
    {
        this.context = context;
        this.broadcaster = broadcaster;
        this.downloadedFileHandler = handler;
        dlcs = Collections.synchronizedList(new ArrayList<DLCElement>());
        this.connectionChecker = connectionChecker;
    }


    /**
     * A DLC is rejected only when another element with the same id is already queued, unless a
     * forced update was requested. In that case it is always accepted, and addDLC replaces the old
     * element.
     */
    private boolean canBeAdded(DLCData data)
    {
        //can be added if forced update is true
        if(data.mustForceUpdate())
            return true;

        String id = data.getId();

        boolean isAdded = false;

        synchronized(dlcs)
        {
            Iterator <DLCElement> it = dlcs.iterator();
            // The scan stops at the first id match. An empty list therefore means the DLC can be
            // added.
            while(it.hasNext() && !isAdded)
            {
                DLCElement dlc = it.next();
                isAdded = dlc.getId().equals(id);
            }
        }
        return !isAdded;
    }

    /**
     * Insert the DLCElement in the list taking into account its priority
     * @param dlc DLCElement to add
     */
    private void insertByPriority(DLCElement dlc)
    {
        synchronized(dlcs)
        {
            // The insert index is the count of leading elements that the new one does not outrank.
            // The new element lands before the first element it beats, so equal priorities keep
            // arrival order (FIFO). Example: with priorities [9,7,5,5] and a new element of
            // priority 5, i becomes 4.
            int i = 0;
            boolean hasAdded = false;
            Iterator <DLCElement> it = dlcs.iterator();
            while(it.hasNext() && !hasAdded)
            {
                DLCElement el = it.next();
                if(!dlc.hasMorePriorityThan(el))
                {
                    i++;
                }
                else
                {
                    hasAdded = true;
                }
            }
            dlcs.add(i, dlc);
        }
        Extension.debug("%s dlc added to dlcs handler", dlc.getId());
    }

    /**
     * Add a new DLCElement to the handler. Create the DLCElement
     * instance and create the callbacks for download ready event,
     * error and complete for all files downloaded.
     *
     * @param data Object that contains the necessary data for creating the DLCElement
     * that will be used for download the files
     */
    public void addDLC(DLCData data){

        //store the id in a local variable. It is necessary for callback notifications
        final String dlcId = data.getId();

        //check if the dlc can be added
        if (!canBeAdded(data))
            return;

        //If the dlc was already in the list, remove it
        if(data.mustForceUpdate())
        {
            // getDlc returns null when nothing matches. removeDLC ignores null, so a forced update
            // for an unknown id simply adds the element.
            DLCElement el = getDlc(dlcId);
            removeDLC(el);
        }

        //and create the new DLC from the data
        DLCElement dlc = new DLCElement(context, broadcaster, data, ALLOWED_MANIFEST_RETRIES, new DLCElement.DLCElementCallback() {
			
			@Override
			public void onManifestReady(DLCElement element) {
                String elementId = element.getId();
				Extension.debug("%s manifest ready", elementId);
				// If Manifest fetching only was requested, do not continue processing 
				if (element.mustFetchManifestOnly())
				{
					Extension.debug("%s dlc will be finalized, only manifest fetching was requested", elementId);
					// A manifest-only request is finalized right away. Its files are never
					// downloaded, and the queue moves on to the next DLC.
					finalizeDLC(elementId);
				}
				else 
				{
					//After manifest file is downloaded we should check if this new element has higher priority
					//than the current active dlc
					boolean forceActiveDLCUpdate = element.hasMorePriorityThan(activeDlc);

					//If it has higher priority than the current active dlc, sort the queue
					if (forceActiveDLCUpdate)
					{
						// hasMorePriorityThan is called with a possibly null activeDlc. This
						// branch therefore also runs when nothing is active yet.
						if(activeDlc != null)
						{
                            Extension.debug("%s dlc has higher priority than active dlc [%s], sorting dlcs", element.getId(), activeDlc.getId());
							// The preempted DLC is paused and its counters are reset. This lets it
							// resume with a full retry budget once the higher-priority element
							// finishes.
							activeDlc.setPause(true);
							activeDlc.resetRetriesCounters();
						}
						
						// reset retries counters
						element.resetRetriesCounters();
						
						// searchActiveDLC may pick a different element than this one, for example
						// an even earlier element that can be active. That is why the next check
						// compares identity instead of assuming this element won.
						searchActiveDLC();
					}
					
					//And now start the download if it is required
					if(activeDlc == element)
					{
						//start to download it (or continue if was paused after the element finished)
						downloadActiveDLC();
					}
				}
			}
			
			@Override
			public void onManifestError(DLCElement element, String message, int errorCode) {
				// Only an error that carries a message ends the DLC. A null message just leaves
				// the element in place to be retried.
				if(message != null)
				{
					//finished with error. the DLCIndex died
					finalizeDLC( dlcId );
				}

				// If the failing element was active and can no longer be active (for example, its
				// retries are used up), another candidate is chosen. No download is started here.
				if(element == activeDlc && !activeDlc.canBeActive())
				{
					searchActiveDLC();
				}
			}
		}, ALLOWED_FILES_RETRIES,  new DLCQueueManager.QueueHandler() {

            @Override
            public void onFileFinished(File file) {
                broadcaster.dispatchEvent("com.lantatra.dlc.DLC_FILE_READY",
                        Tools.getRelativePath(file,Tools.getExternalDLCPath(context)),
                        file.getAbsolutePath(), dlcId);
            }

            @Override
            public void onFileError(File file, String message, int errorCode) {
                broadcaster.fatalError("com.lantatra.dlc.DLC_FILE_ERROR", message, errorCode,
                        Tools.getRelativePath(file,Tools.getExternalDLCPath(context)),
                        file.getAbsolutePath(), dlcId);

                // Error code -8 ends the whole DLC. Other file errors are only reported, and the
                // queue keeps retrying.
                if (errorCode == -8)
                    finalizeDLC(dlcId);
            }

            @Override
            public void onDLCFinished() {
                finalizeDLC(dlcId);
            }

            @Override
            public void onAllowedFilesRetriesReached() {
                // When file retries run out, control passes to the next eligible DLC instead of
                // stopping. searchActiveDLC resets counters once no element is eligible.
                continueDownload();
            }
        }, connectionChecker);

        //If the dlc has slot available, add it
        if( dlc.isAvailable() )
        {
            //sort queue taking into account the priority of the added DLC
            insertByPriority(dlc);
        }

    }

    /**
     * Finalize the download process of a DLCElement. It sets the DLCElement as completed and special
     * process takes place
     *
     * @param id Id of the DLCElement that has finished
     */
    private synchronized void finalizeDLC(String id)
    {
        // Synchronized on the handler, so concurrent completion callbacks cannot interleave the
        // removal and the choice of the next DLC. DLC_FINISH is dispatched even when the id is no
        // longer in the list.
        Extension.debug("%s dlc completed!", id);
        broadcaster.dispatchEvent("com.lantatra.dlc.DLC_FINISH", null, 0, id);
        DLCElement el = getDlc( id );
        if (el != null)
        {
            el.setComplete();
            removeDLC( el );
        }
        
        //If there are more downloads remaining, continue downloading
        int count = getRemainingDlcs();
        // Only elements that are still available count. Completed or slot-less leftovers do not
        // keep the downloader running.
        if( count > 0 )
        {
            Extension.debug("%d remaining DLCs", count);
            continueDownload();
        }
        else
        {
            //Notify that all task are completed
            Extension.debug("No DLCs available");
            // Fired each time the queue drains, including after a DLC that was never present.
            downloadedFileHandler.onDLCsCompleted();
        }
    }

    /**
     * Remove dlc from the dlc list. If the dlc is null this method does nothing
     * @param dlc Instance of the dlc to remove
     */
    private void removeDLC(DLCElement dlc)
    {
        if(dlc != null)
        {
            // The element is marked complete before it leaves the list. Any code still holding a
            // reference to it sees it as finished.
            dlc.setComplete();
            synchronized(dlcs)
            {
                dlcs.remove(dlc);
            }
            Extension.debug("%s dlc removed from dlcs handler", dlc.getId());
        }
    }

    /**
     * Get the number of remaining dlcs
     * @return Number of DLCElement that are available
     */
    private int getRemainingDlcs()
    {
        int sum = 0;

        synchronized(dlcs)
        {
            //Get all the dlcs that are available (in the queue or downloading)
            for(DLCElement el : dlcs)
            {
                if(el.isAvailable())
                    sum++;
            }
        }

        return sum;
    }

    /**
     * Search for a new dlc to be download and start this download
     */
    private void continueDownload()
    {
        //Search for the new active dlc (if necessary)
        searchActiveDLC();
        //Start downloading it
        downloadActiveDLC();
    }

    /**
     * Init the process of the download without resetting the retries
     */
    public void init(){

        init( false );
    }
    
    /**
     * Init the process of the download. If resetRetries is true, reset the counters and retries
     */
    public void init( boolean resetRetries ){

        //look for the active DLC, sort the items if is necessary
        searchActiveDLC();

        if (resetRetries)
        {
            // Shared backoff delays for manifest and file downloads restart from zero on resume.
            // This happens only when resetRetries is true.
            SharedDelayHandler.resetDelay( SharedDelayHandler.MANIFEST );
            SharedDelayHandler.resetDelay( SharedDelayHandler.FILES );
        }
        
        synchronized(dlcs)
        {
            // Every element is re-initialised, not just the active one.
            for(DLCElement el : dlcs)
                {
	                // Reset retries timers
	            	if (resetRetries)
	            		el.resetRetriesTimers();

                    //call the init method for the element
                    el.init();
                }
        }
    }

    /**
     * Start the download of the active dlc
     */
    private void downloadActiveDLC(){

        if(activeDlc != null)
        {
            //Set the active pause to false
            activeDlc.setPause(false);

            //start download of the active dlc
            activeDlc.download();
        }
    }

    /**
     * Search the active dlc. A dlc is a active dlc when is the first one that can be actived and are still not
     * completed. If no dlc is available as active, when need to reset the counters and then, search again an
     * available dlc.
     */
    private void searchActiveDLC(){
        //iterate over the queue and search an active dlc. this is, search the first element that has still slots
        //available and not is completed
        DLCElement newActiveDLC = null;

        // First pass: the highest-priority element that can currently be active.
        synchronized(dlcs)
        {
            Iterator<DLCElement> it = dlcs.iterator();

            //get the next active dlc
            while(it.hasNext() && newActiveDLC == null)
            {
                DLCElement el = it.next();
                if(el.canBeActive())
                {
                    Extension.debug("active dlc will be " + el.getId());
                    newActiveDLC = el;
                }
            }

            //if a new active has not been got from the PENDING list,
            //reset the counters and get a new PENDING dlc
            if(newActiveDLC == null)
            {
                // Fallback pass: once no element is eligible, every element's retry counters are
                // cleared. The first available element is then picked, so downloads cycle instead
                // of stalling while DLCs remain.
                Iterator<DLCElement> itActive = dlcs.iterator();

                while (itActive.hasNext())
                {
                    DLCElement el = itActive.next();
                    el.resetRetriesCounters(); // remove all retries from timers

                    if (newActiveDLC == null && el.isAvailable()){
                        Extension.debug("active dlc will be " + el.getId());
                        newActiveDLC = el;
                    }
                }
            }

        }

        //if the new active DLC is different of the current one
        if(activeDlc != newActiveDLC)
        {
            // The outgoing active DLC is paused so that only one element downloads at a time.
            if(activeDlc != null)
                activeDlc.setPause(true);

            activeDlc = newActiveDLC;

            //reset timers
            SharedDelayHandler.resetDelay( SharedDelayHandler.MANIFEST );
            // The backoff delays restart whenever the active DLC changes. This covers a change to
            // null, when nothing is left.
            SharedDelayHandler.resetDelay( SharedDelayHandler.FILES );
        }
    }

    /**
     * Gets the dlc with the given id
     *
     * @param selectedId id of the dlc
     * @return DLCElement with the desired dlc id
     */
    private DLCElement getDlc(String selectedId) {

        DLCElement dlc = null;

        synchronized(dlcs)
        {
            Iterator<DLCElement> it = dlcs.iterator();
            while(dlc == null && it.hasNext())
            {
                DLCElement el = it.next();
                if (el.getId().equals(selectedId))
                    dlc = el;
            }
        }

        return dlc;
    }

    /**
     * Try to set the priority to a file or anchor. Priority only affects when the
     * file is still in queue waiting to be downloaded
     *
     * @param priorityMaps Map of dlc ids to the filesPriority for each dlc
     */
    public void setFilesPriority(Map<String, Map<String, FileDownloadPriority>> priorityMaps){

        //iterate over the priorityMaps and set the filesPriority
        for(String id : priorityMaps.keySet())
        {
            DLCElement dlc = getDlc(id);

            // Ids with no queued DLC are ignored silently.
            if(dlc != null)
                dlc.setFilesPriority(priorityMaps.get(id));
        }
    }

    /**
     * Resume the download process of a list of DLCElements. Execute a init when a resume is requested
     */
    public void resume() {
        init( true );
    }

    /**
     * Pause the download process of the active dlc
     */
    public void pause() {
        if(activeDlc != null)
        {
            activeDlc.setPause(true);
        }
    }

    /**
     * Stop the download process of the active dlc
     */
    public void stop() {

        if (activeDlc != null)
            activeDlc.stop();
    }


    /*********************************************************************
     * INTERFACES
     ********************************************************************/

    /**
     * Used for managing events that are fired during update of all the DLCs
     */
    public interface DownloadFileHandler
    {
        /**
         * Triggered when all downloads have been completed
         */
        void onDLCsCompleted();
    }
}
