package com.ixlanex.sync.manager;

import com.ixlanex.sync.exception.StopSyncException;
import com.ixlanex.sync.exception.SyncException;
import com.ixlanex.sync.filestore.FileStore;
import com.ixlanex.sync.filestore.LocalFileStore;
import com.ixlanex.sync.filestore.util.ObservableInputStream;
import com.ixlanex.sync.manager.util.ThreadPool;
import com.ixlanex.sync.model.Resource;
import com.ixlanex.sync.model.ResourceToSync;
import com.ixlanex.sync.view.SystemTrayIcon;
import com.ixlanex.sync.view.controller.RadioAccountController;
import com.ixlanex.sync.view.controller.ViewController;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton Class that looks for files waiting to be synced and syncs them. 
 * If does that in an specific time interval. 
 *
 */
public class SyncWorker {
    
    /**
     * Matched as a substring of the exception message, not as a status code.
     */
    private static final String NOT_FOUND_HTTP_ERROR = "404";
	
	private static final Logger logger = LoggerFactory.getLogger(SyncWorker.class);
	
	/**
	 * Interval between sync passes, in milliseconds.
	 */
	private static final long TIME_INTERVAL = 2000;//ms
	
	private Set<ResourceToSync> resources;
	private int totalFilesSync = 0;
	private int currentFilesSync = 0;

	private ScheduledFuture<Void> timer; 
	private boolean resumed = false;
	
	
	private static SyncWorker instance;

	/**
	 * Return the unique instance
	 */
	public static synchronized SyncWorker getInstance() {
		if (instance == null) {
			instance = new SyncWorker();
		}
		return instance;
	}

	/**
	 * Starts the timer
	 */
	private SyncWorker() {
		// LinkedHashSet keeps resources in the order they were queued and drops duplicates.
		resources = new LinkedHashSet<ResourceToSync>();
        // Both arguments are TIME_INTERVAL; each run calls dowork, which returns early when
        // nothing is pending.
        timer = ThreadPool.getInstance().schedule(new Runnable() {
            public void run() {
                dowork();
            }
        }, TIME_INTERVAL, TIME_INTERVAL);
    }
    
    /**
     * Stops the timer from working 
     */
    public void pauseSync() {
        if (timer != null) {
            // cancel(true) interrupts a running pass; dowork then returns at its next interrupt
            // check and leaves unprocessed entries in the set for resumeSync.
            timer.cancel(true);
            timer = null;
        }
	}
	
	/**
	 * Resumes the timer
	 */
	public void resumeSync() {
		if (timer == null) {
			// Makes the next pass reset the progress total to the number of entries still pending,
			// since earlier counts are stale after a pause.
			resumed = true;
			timer = ThreadPool.getInstance().schedule(new Runnable() {
	            public void run() {
	                dowork();
	            }}, TIME_INTERVAL, TIME_INTERVAL);
		}		
	}
	
	/**
	 * Cancels to sync and clears the pending resources
	 */
	public void cancelSync() {
		// Stops the timer before clearing, so no new pass starts against the emptied set.
		pauseSync();  
		synchronized (this) {
            totalFilesSync = 0;
            currentFilesSync = 0;
            resources.clear();
		}
	}
	
	/**
	 * Adds one file to sync
	 * @param res
	 * @param local
	 * @param cache
	 * @param remote
	 */
	public synchronized void addResourceToSync(Resource res, FileStore local, FileStore cache, FileStore remote) {
        if (res.isToServer()) {
            // Upload entries use local as source and remote as destination; downloads swap them,
            // and the cache is shared by both directions.
            if (resources.add(new ResourceToSync(res, local, cache, remote)))
            {
                // The total grows only when the set accepts the entry, so a duplicate
                // ResourceToSync is not counted twice.
                totalFilesSync++;
                ViewController.getInstance().getSyncProgressController().setTotalSize(totalFilesSync);
            }
        }
        else {
            if (resources.add(new ResourceToSync(res, remote, cache, local)))
            {
                totalFilesSync++;
                ViewController.getInstance().getSyncProgressController().setTotalSize(totalFilesSync);
            }
        }        
    }
	
	/**
	 * Adds List of files to sync
	 * @param resources
	 * @param local
	 * @param cache
	 * @param remote
	 */
	public synchronized void addAllResourcestoSync(List<Resource> resources, FileStore local, FileStore cache, FileStore remote) {
        for (Resource res : resources) {
            if (res.isToServer()) {
                if (this.resources.add(new ResourceToSync(res, local, cache, remote)))
                {                   
                    ViewController.getInstance().getSyncProgressController().setTotalSize(++totalFilesSync);                     		
                    
                }
            }
            else {
                if (this.resources.add(new ResourceToSync(res, remote, cache, local)))
                {                   
                    ViewController.getInstance().getSyncProgressController().setTotalSize(++totalFilesSync);
                    
                }
            }  
        }
    }
	
	/**
	 * Runnable of the timer. 
	 * 	Sync's the pending files
	 */
	private synchronized void dowork() {
        int i = 0;	        
        // Work on a copy so that entries can be removed from, or re-added to, the live set inside
        // the loop without disturbing the iteration; the live set keeps whatever this pass has not
        // finished.
        List<ResourceToSync> list = new ArrayList<ResourceToSync>(resources);
        
        if (list.isEmpty()) {
            if(!ViewController.getInstance().getSyncProgressController().isLookingForChanges()){
                ViewController.getInstance().getSyncProgressController().setSyncStatus(false);
            }
            return;
        }

        SystemTrayIcon.getInstance().setSyncStatus(true);
        ViewController.getInstance().getSyncProgressController().setSyncStatus(true);
        if (resumed) {
            int totalSize = list.size(); 
            totalFilesSync = totalSize;
        	ViewController.getInstance().getSyncProgressController().setTotalSize(totalSize);
            resumed = false;
        }
        
        // Asked at most once per pass; the first answer applies to every later server delete in
        // the same pass and is reset on the next pass.
        Boolean deletesConfirmation = null;
       
        if (currentFilesSync != 0) {
        	// Continues numbering from where the previous pass stopped, e.g. currentFilesSync 3
        	// gives i = 3 and the field becomes 4 until it is overwritten at the end of the pass.
        	i = currentFilesSync++;
        }
        
        for (ResourceToSync resToSync : list) {
        	//Check if thread interruption was called, finish when interruption is called
            if (Thread.currentThread().isInterrupted()) {
                    return;
            }
            Resource resource = resToSync.getResource();
            if (logger.isDebugEnabled()) { 
                logger.debug("Syncing resource: " + resource);
            }
            
            //Set radio account syncing status and update UI information
            RadioAccountController rac = ViewController.getInstance()
                    .getSetupController().getRadioAccountControllerForAccount(
                            resToSync.getSourceFileStore().getAccount());
            if (rac != null) {
                rac.setSyncingStatus(true);
            }
            ViewController.getInstance().getSyncProgressController().setAccountText(
                                        resToSync.getSourceFileStore().getAccount().toStringUI());            
            // Post-increment shows the number of files finished before this one.
            ViewController.getInstance().getSyncProgressController().setCurrentFiles(i++);
            ViewController.getInstance().getSyncProgressController()
                    .setFolderText(resToSync.getSourceFileStore().getFolder().getName() +
                                        resToSync.getSourceFileStore().getFolder().getSubFolder());
            ViewController.getInstance().getSyncProgressController().setFileName(resource.getName());
            ViewController.getInstance().getSyncProgressController().setPercentage(0);
            ViewController.getInstance().getSyncProgressController().setCurrentSpeed(0);                               
                        

            //This try-catch will work as a retry system for operations that failed
            int tries = 0;
            boolean done = false;
            while (!done && tries < SyncManager.MAX_TRIES) {
                tries++;
                Resource dstResource = resToSync.getDestinationFileStore().getResource(resource.getPath());
                try {
                    // Check resource sync type
                    switch (resource.getSyncType()) {
                    case DELETED:
                        try {                            
                            // Only deletes when the destination still has the resource and the
                            // source no longer does, so a resource recreated at the source is not
                            // removed.
                            if (dstResource != null && !resToSync.getSourceFileStore().existsResource(resource.getPath())) {
                            	
                            	//When deleting a folder from the server, local delete shouldn't be automatic
                                if (deletesConfirmation == null && resToSync.getResource().isToServer()) {
                                    //If the user hasn't answer a confirmation dialog, request one to stop this thread and wait for one
                                    ViewController.getInstance().getDeleteConfirmationController().show();
                                    // Blocks this worker, and with it every other synchronized
                                    // method of the singleton, polling every 2000 ms until the
                                    // user answers.
                                    while (ViewController.getInstance().getDeleteConfirmationController().getUserSelection() == null) {
                                        try {
                                            Thread.sleep(2000);
                                        } catch (InterruptedException e) {
                                            // Thread.sleep clears the interrupt status when it
                                            // throws, so it is set again here and the pass returns,
                                            // leaving the entry pending.
                                            logger.error("Captured exception waiting for user answer.", e);
                                            Thread.currentThread().interrupt();
                                            return;
                                        }
                                    }
                                    //Get what the user selects
                                    deletesConfirmation = ViewController.getInstance().getDeleteConfirmationController().getUserSelection();
                                }
                                //Delete the resource in the destination directory only if the user confirms, a delete where the user 
                                //shouldn't confirm is a delete on the client, in this case we always delete from the server
                                if (deletesConfirmation != null && deletesConfirmation || !resToSync.getResource().isToServer()) {
                                    resToSync.getDestinationFileStore().deleteResource(resource);
                                } else {
                                	//If the user doesn't want to delete, then remove it from cache so it will be re-uploaded, this could be improved
                                	//synchronizing the cache with the server's content in order to regenerate the cache accordingly
                                    if (logger.isDebugEnabled()) { 
                                        logger.debug("Removing resource from cache: " + resource.getPath() + ". It'll be synced again next sync");
                                    }
                                    // Removing the cache entry before marking it synced makes the
                                    // next scan treat the resource as new, so it is synced again.
                                    resToSync.getCacheFileStore().deleteResource(resource);
                                    resToSync.getCacheFileStore().markSynced(resource);
                                }                                
                            }
                        } catch (SyncException e) {
                        	//Safe regardless for 404 error
                            if(e.getMessage().contains(NOT_FOUND_HTTP_ERROR) && !resToSync.getSourceFileStore().existsResource(resource.getPath())){
                                done = true;
                            }else{
                                throw e;
                            }
                        }
                        done = true;
                        break;
                    case CREATED:                        
                        if (resToSync.getSourceFileStore().existsResource(resource.getPath())) {
                            if (dstResource == null && resource.isDirectory()) {                                
                                resToSync.getDestinationFileStore().putDirectory(resource);
                            }
                            else if (!resource.isDirectory()) {                            	
                                // Files are sent when missing at the destination, or when sizes
                                // differ and the destination copy is not newer than the source.
                                if (dstResource == null || 
                                        (dstResource.getSize() != resource.getSize() && dstResource.getModified() <= resource.getModified())) {
                                	
									// We will check to make sure the resource
									// body was completely written to file, so
									// there is no issue on upload that we will
									// fail on checksum...
                                	// Only the LocalFileStore requires this
                                	
                                	if (resToSync.getSourceFileStore() instanceof LocalFileStore) {
										LocalFileStore localFileStore = (LocalFileStore) resToSync
												.getSourceFileStore();

										File f = localFileStore
												.getFileFromResource(resource);

										long fileLength = f.length();
										// A length differing from the recorded size means the file
										// is still being written; uploading it now would fail the
										// checksum.
										if (fileLength != resource.getSize()) {
											logger.warn("Skipping resource because file is not completed "
													+ resource.toString()
													+ " - FileSize: "
													+ fileLength
													+ " - ResourceSize: "
													+ resource.getSize());
											resources.remove(resToSync);

											// Let's remove this resource from
											// cache so we retry again on next
											// round
											resToSync.getCacheFileStore()
													.deleteResource(resource);
											resToSync.getCacheFileStore()
													.markSynced(resource);
											// This break leaves only the switch; done stays false,
											// so the cache is not marked synced and the while loop
											// tries the same resource again, up to five tries in
											// all.
											break;
										}
									}

									resToSync
											.getDestinationFileStore()
											.putFile(
													resource,
													new ObservableInputStream(
															resToSync
																	.getSourceFileStore()
																	.getFile(
																			resource),
															resource.getSize()));
								}
							}
                        } else {
                            logger.debug("Ignoring resource because it doesn't exist: " + resource);
                        }
                        done = true;
                        break;

                    case MODIFIED:
                        if (dstResource != null) {
                            if (resource.isDirectory()) {
                                logger.warn("Attemping to modify a directory - " + resource);
                            }
                            else if (resToSync.getSourceFileStore().existsResource(resource.getPath())) {
                                    if (dstResource.getSize() != resource.getSize()) {

										// We will check to make sure the
										// resource body was completely written
										// to file, so there is no issue on
										// upload that we will fail on
										// checksum... Only for local filestore

										if (resToSync.getSourceFileStore() instanceof LocalFileStore) {
											LocalFileStore localFileStore = (LocalFileStore) resToSync
													.getSourceFileStore();

											File f = localFileStore
													.getFileFromResource(resource);

											long fileLength = f.length();
											if (fileLength != resource.getSize()) {
												logger.warn("Skipping resource because file is not completed "
														+ resource.toString()
														+ " - FileSize: "
														+ fileLength
														+ " - ResourceSize: "
														+ resource.getSize());
												resources.remove(resToSync);

												// Let's remove this resource
												// from list so we retry again
												// on next round with the
												// processed file size

												resource.setSize(fileLength);
												resToSync.setResource(resource);
												resources.add(resToSync);
												// The size is updated to the length actually on disk
												// so that the next comparison uses it; done stays
												// false, so the while loop repeats the attempt.
												break;
											}
										}

										resToSync
												.getDestinationFileStore()
												.putFile(
														resource,
														new ObservableInputStream(
																resToSync
																		.getSourceFileStore()
																		.getFile(
																				resource),
																resource.getSize()));
                                    }
                            }
                        }
                        done = true;
                        break;
                    case RENAMED:
                        Resource fromResource = resource.getFrom();                                
                        dstResource = resToSync.getDestinationFileStore().getResource(fromResource.getPath());
                        Resource dstResourceAtNewPath = resToSync.getDestinationFileStore().getResource(resource.getPath());
                        // Renames only when the target path is free; if the old path is also
                        // absent at the destination, the content is copied instead of moved.
                        if (dstResourceAtNewPath == null) {
                            if (dstResource != null) {
                                resToSync.getDestinationFileStore().moveResource(fromResource, resource);
                            }
                            else {
                                if (resource.isDirectory()) {
                                    resToSync.getDestinationFileStore().putDirectory(resource);
                                }
                                else {
                                    resToSync.getDestinationFileStore().putFile(resource,
                                            new ObservableInputStream(
                                                    resToSync.getSourceFileStore().getFile(resource),
                                                    resource.getSize()));
                                }
                            }
                        }
                        done = true;
                        break;
                    case RENAMED_MODIFIED:
                        fromResource = resource.getFrom();
                        // Moves first, then re-sends the content under the new path because it
                        // also changed.
                        resToSync.getDestinationFileStore().moveResource(fromResource, resource);
                        if (resToSync.getSourceFileStore().existsResource(resource.getPath())) {
                            if (resource.isDirectory()) {
                                resToSync.getDestinationFileStore().putDirectory(resource);
                            }
                            else {
                                resToSync.getDestinationFileStore().putFile(resource,
                                        new ObservableInputStream(
                                                resToSync.getSourceFileStore().getFile(resource),
                                                resource.getSize()));
                            }
                        }
                        done = true;
                        break;
                    case NONE:
                        logger.warn("Syncing a resource with SyncType=NONE - " + resource);
                        done = true;
                        break;
                    // Unhandled sync types leave done false, so the entry is attempted five times
                    // and never marked synced.
                    default:
                        break;
                    }
                }
				//Handle exceptions while syncing, if an exception is thrown, then try again
                catch (SyncException e) {
                    logger.error("Sync Error Captured: " + e, e);
                    //Break in case is at 5 tries
                    if (tries == SyncManager.MAX_TRIES) {
                        break;
                    }
                }
				catch (StopSyncException e) {
					// When interrupted, return without removing the entry, so it stays pending for
					// the next pass.
					if (Thread.currentThread().isInterrupted()) {
						return;
					}
					logger.error("Sync Error Captured: " + e, e);
					if (tries == SyncManager.MAX_TRIES) {
						break;
					}
                }
            
                if (done) {
                    resToSync.getCacheFileStore().markSynced(resource);
                }
                // The entry leaves the pending set after every attempt, successful or not, so a
                // failed resource is retried only by this while loop and not by later passes.
                resources.remove(resToSync);   
            }
            
            if(rac != null) {
                rac.setSyncingStatus(false);
            }
        }
        
        //Check if thread interruption was called, finish when interruption is called. Since we're
        //finish syncing, check if the thread was interrupted in order to avoid deleting resources.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        
        // If sync list is empty then change sync status
        if (resources.isEmpty()) {
            ViewController.getInstance().getSyncProgressController().setSyncStatus(false);    
            SystemTrayIcon.getInstance().setSyncStatus(false);
            totalFilesSync = 0;            
            currentFilesSync = 0;
        }
        // If sync list is not empty then update UI sync information
        else {
            // Keeps the progress position so the next pass continues numbering instead of
            // restarting at zero.
            currentFilesSync = i;
        }       
        
	}	

}
