package com.ixlanex.sync.filestore.listener;

import com.ixlanex.sync.manager.SyncManager;
import com.ixlanex.sync.manager.Syncer;
import com.ixlanex.sync.manager.util.ThreadPool;
import com.ixlanex.sync.model.Resource;
import com.ixlanex.sync.model.Resource.SyncType;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import net.contentobjects.jnotify.JNotifyListener;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener for local folder in order to track local changes
 *
 */
public class LocalFolderListener implements JNotifyListener {

	// The logger
	private final Logger LOGGER = LoggerFactory.getLogger(LocalFolderListener.class);

	// The Syncer
	private Syncer syncer = null;
	/**
	 * Pending flush of buffered deletes; null when none is scheduled.
	 */
	private ScheduledFuture<Void> syncTimer = null;
	/**
	 * Deletes wait here so that a following create with the same name can be turned into a move.
	 */
	private List<Resource> resourcesToDelete = Collections.synchronizedList(new LinkedList<Resource>());

	/**
	 * All-params Constructor
	 * 
	 */
	public LocalFolderListener(Syncer syncer) {
		this.syncer = syncer;
	}

	/**
	 * Schedules one flush, with a delay of 100, that syncs every buffered delete and empties the
	 * list. It holds the list lock while it does so.
	 */
	private void initTimer() {
		if (this.syncTimer == null) {
			this.syncTimer = ThreadPool.getInstance().schedule(new Runnable() {
				public void run() {
					synchronized (resourcesToDelete) {
						for (Iterator<Resource> it = resourcesToDelete.iterator(); it.hasNext();) {
							Resource res = it.next();
							it.remove();
							// Each entry is removed before it is synced, so the next flush does
							// not send it again.
							LocalFolderListener.this.syncer.syncLocalResource(res);
						}
					}
				}
			}, 100);
		}
	}
	
	private void stopTimer(){
		if(this.syncTimer != null){
			// Passing true also interrupts a flush that is already running.
			this.syncTimer.cancel(true);
			this.syncTimer = null;
		}
	}

	/**
	 * A file or directory has been renamed
	 * 
	 * @param wd
	 *            watch id
	 * @param rootPath
	 *            watched directory
	 * @param oldName
	 *            old path (relative to root)
	 * @param newName
	 *            new path (relative to root)
	 */
	public void fileRenamed(int wd, String rootPath, String oldName, String newName) {

		this.LOGGER.debug("[" + wd + "] Captured renamed event on " + rootPath + " : " + oldName + " -> " + newName);
		// Paths are turned into root-relative paths with a leading slash, e.g. "a/b.txt" becomes
		// "/a/b.txt".
		Resource renamedResource = new Resource(FilenameUtils.getName(newName), "/" + newName, 0, false, 0,
				SyncType.RENAMED);
		Resource fromResource = new Resource(FilenameUtils.getName(oldName), "/" + oldName, 0, false, 0,
				SyncType.RENAMED);
		renamedResource.setFrom(fromResource);
		if(SyncManager.getInstance().isIllegal(renamedResource, this.syncer.getLocal())){
			this.LOGGER.debug("Ignoring: " + renamedResource.getName());
		}else{
			this.syncer.syncLocalResource(renamedResource);
		}
	}

	/**
	 * A file or directory has been modified
	 * 
	 * @param wd
	 *            watch id
	 * @param rootPath
	 *            watched directory
	 * @param name
	 *            relative path to root
	 */
	public void fileModified(int wd, String rootPath, String name) {
		this.LOGGER.debug("[" + wd + "] Captured modified event on " + rootPath + " : " + name);
		Resource modifiedResource = new Resource(FilenameUtils.getName(name), "/" + name, 0, false, 0,
				SyncType.MODIFIED);
		if(SyncManager.getInstance().isIllegal(modifiedResource, this.syncer.getLocal())){
			this.LOGGER.debug("Ignoring: " + modifiedResource.getName());
		}else{
			this.syncer.syncLocalResource(modifiedResource);
		}
	}

	/**
	 * A directory or file has been deleted
	 * 
	 * @param wd
	 *            watch id
	 * @param rootPath
	 *            watched directory
	 * @param name
	 *            deleted child path (relative to root)
	 */
	public void fileDeleted(int wd, String rootPath, String name) {
		this.LOGGER.debug("[" + wd + "] Captured deleted event on " + rootPath + " : " + name);
		Resource deletedResource = new Resource(FilenameUtils.getName(name), "/" + name, 0, false, 0, SyncType.DELETED);
		if(SyncManager.getInstance().isIllegal(deletedResource, this.syncer.getLocal())){
			this.LOGGER.debug("Ignoring: " + deletedResource.getName());
		}else{
			// Each new delete cancels the pending flush and starts a new one. A burst of deletes
			// is therefore sent together only after a pause in delete events.
			this.stopTimer();
			synchronized (resourcesToDelete) {
				resourcesToDelete.add(deletedResource);
			}
			this.initTimer();
		}
	}

	/**
	 * A directory or file has been created
	 * 
	 * @param wd
	 *            watch id
	 * @param rootPath
	 *            watched directory
	 * @param name
	 *            created child path (relative to root)
	 */
	public void fileCreated(int wd, String rootPath, String name) {
		this.LOGGER.debug("[" + wd + "] Captured created event on " + rootPath + " : " + name);
		Resource createdResource = new Resource(FilenameUtils.getName(name), "/" + name, 0, false, 0, SyncType.CREATED);
		if(SyncManager.getInstance().isIllegal(createdResource, this.syncer.getLocal())){
			this.LOGGER.debug("Ignoring: " + createdResource.getName());
		}else{
			// A create whose name matches a buffered delete on another path is sent as a rename
			// from that delete. For example, deleting "/a/x.txt" and then creating "/b/x.txt" is
			// sent as one rename.
			Resource fromMove = this.checkForMove(createdResource);
			if(fromMove != null){
				createdResource.setSyncType(SyncType.RENAMED);
				createdResource.setFrom(fromMove);
				this.LOGGER.debug("[" + wd + "] Created event transformed into rename event on " + rootPath + " : " + fromMove.getPath() + " -> " + name);
			}

			this.syncer.syncLocalResource(createdResource);
		}
	}

	/**
	 * See if a file we just received creation event has already received a deletion event
	 */
	private Resource checkForMove(Resource resource){
		Resource deletedResource = null;
		synchronized (this.resourcesToDelete) {
		for(Iterator<Resource> it = this.resourcesToDelete.iterator(); it.hasNext();){
			Resource res = it.next();
			// Only the file name and path are compared. The first match wins, and a delete on the
			// same path is never treated as a move.
			if(res.getName().equals(resource.getName()) && !res.getPath().equals(resource.getPath())){
				//a resource is deleted and we are creating the same one on a different path. We are moving
				deletedResource = res;
				it.remove();
				break;
			}
		}
		}
		return deletedResource;
	}
}
