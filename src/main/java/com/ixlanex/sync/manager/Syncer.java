/*
 * Keeps one synced folder in step between a local file store, a cache and a remote store through a
 * sync service API. fullSync either walks the whole tree when the local store is new or falls back
 * to syncCacheRemote. normalSync and syncLocalResource also end in syncCacheRemote, which checks
 * the connection, expires the cache and runs remoteSync. remoteSync sends the cache's pending
 * changes, applies the returned changes through the shared ChangesHandler, then ends the session
 * by its sync id. fullSync, normalSync and syncLocalResource are synchronized on the instance, so
 * these entry points run one at a time per syncer, and each resets operationGui status when it
 * finishes.
 */
package com.ixlanex.sync.manager;

import com.ixlanex.sync.Global;
import com.ixlanex.sync.cache.Cache;
import com.ixlanex.sync.events.ClientEventProcessor;
import com.ixlanex.sync.events.JNotifyEvent;
import com.ixlanex.sync.events.NormalSyncRequestEvent;
import com.ixlanex.sync.events.PathFilterConflict;
import com.ixlanex.sync.events.PathFilterHidden;
import com.ixlanex.sync.events.PathFilterIgnored;
import com.ixlanex.sync.events.SizeFilter;
import com.ixlanex.sync.events.SyncCompleteEvent;
import com.ixlanex.sync.exception.APIRequestException;
import com.ixlanex.sync.exception.ConnectionException;
import com.ixlanex.sync.exception.SyncException;
import com.ixlanex.sync.filestore.FileStore;
import com.ixlanex.sync.filestore.LocalFileStore;
import com.ixlanex.sync.filestore.SystemListener;
import com.ixlanex.sync.manager.util.ThreadPool;
import com.ixlanex.sync.manager.v2algorithm.OperationGui;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.Resource;
import com.ixlanex.sync.model.SyncStatus;
import com.ixlanex.sync.syncservice.api.AlfrescoSync;
import com.ixlanex.sync.v2.ChangesHandler;
import com.ixlanex.sync.v2.JNotifyEventHandler;
import com.ixlanex.sync.v2.SyncContext;
import com.ixlanex.sync.v2.SyncStatistics;
import com.ixlanex.sync.v2.TreeWalkDiff;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.alfresco.service.synchronization.api.Change;
import org.alfresco.service.synchronization.api.GetChangesResponse;
import org.alfresco.service.synchronization.api.StartSyncRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Syncer {

    /**
     * Shared by all instances, so each syncer gets a distinct id counting up from 1, which also
     * names its logger.
     */
    private static final AtomicLong nextId = new AtomicLong();

    private final Logger logger;

    private final long id;
    private final String siteName;
    private final String repoFolder;
    private final FileStore local;
    private final Cache cache;
    private final FileStore remote;
    private final AlfrescoSync syncAPI;

    /**
     * Combines hidden, ignored, conflict and size filters anchored at the sync root; both the full
     * tree walk and syncTreeToCache consult it before touching a resource.
     */
    private final ResourceFilter syncFilter;
    /**
     * Status holder that the sync methods set to looking-for-changes or syncing and reset to
     * NOTSYNCING in their finally blocks; it is also handed to the context.
     */
    private final OperationGui operationGui;

    private final ChangesHandler changesHandler;
    private final JNotifyEventHandler eventHandler;

    /**
     * Bundles account, folder, the three stores and operationGui; changesHandler and eventHandler
     * are both built from it, so they act on the same stores.
     */
    private final SyncContext context;
    private final TreeWalkDiff treeWalkDiff = new TreeWalkDiff();

    /**
     * Handle of the periodic normal-sync task; null when none is scheduled.
     */
    private ScheduledFuture<Void> normalSyncFuture;
    private ClientEventProcessor clientEventProcessor;
    private SystemListener systemListener;

    public Syncer(FileStore local, Cache cache, FileStore remote, String siteName, String repoFolder, String subscriberId, AlfrescoSync syncAPI, PathFilterIgnored pathFilterIgnored) {
        // Computed before any field is set; cache must be non-null here because its account and
        // folder locate the sync root that anchors the filter paths.
        final String rootPath = SyncManager.getInstance().getClientFolders().getSyncRoot(cache.getAccount(), cache.getFolder()).toString();

        this.id = nextId.incrementAndGet();
        this.local = local;
        this.cache = cache;
        this.remote = remote;
        this.siteName = siteName;
        this.repoFolder = repoFolder;
        this.syncAPI = syncAPI;
        this.syncFilter = new ResourceFilterImpl(rootPath, new PathFilterHidden(), pathFilterIgnored,
                new PathFilterConflict(), new SizeFilter());
        this.operationGui = new OperationGui();

        // One logger per instance, named like "com.ixlanex.sync.manager.Syncer.3", so each
        // syncer's output can be filtered separately.
        this.logger = LoggerFactory.getLogger(Syncer.class.getName() + "." + id);

        // Must be built before the two handlers below, since both constructors take it.
        this.context = new SyncContext(cache.getAccount(),  cache.getFolder(), local, cache, remote, operationGui);
        this.changesHandler = new ChangesHandler(this.context);
        this.eventHandler = new JNotifyEventHandler(this.context);

        logger.debug("<init> id=" + id + " site=" + siteName + " folder=" + repoFolder + " subId=" + subscriberId);
    }

    public void setClientEventProcessor(ClientEventProcessor eventProcessor) {
        this.clientEventProcessor = eventProcessor;
    }

    /**
     * Throws ConnectionException when remote is null or its connection is not valid; the finally
     * block clears the looking-for-changes flag and status even when the sync fails.
     */
    public synchronized void fullSync() throws ConnectionException, APIRequestException {
        debug("fullSync using syncer " + this.toString());
        operationGui.setLookingForChanges(true);
        try {
            if ((remote == null) || (!remote.isValidConnection())) {
                throw new ConnectionException("Can't connect to remote server when doing a full sync");
            }

            long preTime = System.currentTimeMillis();

            boolean isNewFilestore = false;
            // Only a local store can mark itself new, and the cast relies on isLocal being true
            // for LocalFileStore instances.
            if (local.isLocal()) {
                LocalFileStore lfs = (LocalFileStore) local;

                if (lfs.isNew()) {
                    isNewFilestore = true;
                }
            }

            // A new store gets a full tree-walk diff whose changes are applied with no local
            // change list; setNew(false) then makes the next fullSync take the incremental branch,
            // but if handle throws, the flag stays set and the next full sync walks again.
            if (isNewFilestore) {
                final Account currentAccount = cache.getAccount();

                AccountManager.getInstance().accountSyncStarted(currentAccount);

                operationGui.setSyncStatus(SyncStatus.TREEWALK);
                Syncer.this.debug("Full sync starting. " + this.getExtendedInfo());
                List<Change> changes = treeWalkDiff.getChanges(context, syncFilter);
                operationGui.setSyncStatus(SyncStatus.SYNCING);
                changesHandler.handle(null, changes);
                local.setNew(false);

                long elapsedTime = System.currentTimeMillis() - preTime;
                Syncer.this.debug("Walking Finished - " + elapsedTime + " ms" + this.getExtendedInfo());
            } else {
                // An existing store only needs the incremental exchange of pending changes with
                // the service.
                syncCacheRemote();

                boolean isHeadless = SyncManager.getInstance().isHeadless();
                if (!isHeadless) {
                    // Headless mode has no front end, so the setup message is cleared only when a
                    // UI exists.
                    Global.getFrontEnd().setSetupStatusMessage(null);
                }

                long elapsedTime = System.currentTimeMillis() - preTime;
                debug(getBasicInfo() + ":" + this.toString() + ". Full Sync Finished - " + elapsedTime + " ms");
            }
        } finally {
            operationGui.setLookingForChanges(false);
            operationGui.setSyncStatus(SyncStatus.NOTSYNCING);
        }
    }

    /**
     * Do periodic sync on the cache repo
     */
    public synchronized void normalSync() throws ConnectionException, APIRequestException {
        // Front-end progress and tray updates happen only with a UI; the finally block mirrors
        // them so the tray and progress reset even when a ConnectionException is thrown.
        if (!SyncManager.getInstance().isHeadless()) {
            Global.getFrontEnd().setSyncProgressStatus(SyncStatus.SYNCING);
            Global.getFrontEnd().setSyncProgressLookingForChanges(true);
            Global.getFrontEnd().setSystemTraySyncStatus(true);
        }

        try {
            // Unlike syncCacheRemote, which silently skips when the connection is invalid, this
            // throws so the caller learns that the periodic sync did not run.
            if ((this.remote != null) && (this.remote.isValidConnection())) {
                long preTime = System.currentTimeMillis();
                syncCacheRemote();
                long elapsedTime = System.currentTimeMillis() - preTime;
                debug(getBasicInfo() + ". Normal Sync Finished - " + elapsedTime + " ms");
            } else {
                throw new ConnectionException("Can't connect to remote server when doing normal sync");
            }
        } finally {
            if (!SyncManager.getInstance().isHeadless()) {
                Global.getFrontEnd().setSyncProgressLookingForChanges(false);
                Global.getFrontEnd().setSyncProgressStatus(SyncStatus.NOTSYNCING);
                Global.getFrontEnd().setSystemTraySyncStatus(false);
            }
        }
    }

    public void scheduleNormalSyncExecution() {
        // Cancelling first leaves at most one periodic task per syncer when this is called
        // repeatedly.
        cancelNormalSyncExecution();

        // Property is in seconds and is used for both the initial delay and the repeat; for
        // example, 60 becomes 60000 ms.
        final int syncRecurrencePeriod = AppProperties.getInt("syncPeriodSeconds") * 1000;
        logger.debug(getBasicInfo() + ". Setting Sync Timer to " + String.valueOf(syncRecurrencePeriod) +
                " milliseconds");
        this.normalSyncFuture = ThreadPool.getInstance().schedule(new Runnable() {
            @Override
            public void run() {
                // The task does not sync directly; it queues a request event, so
                // setClientEventProcessor must be called before the first tick or the task fails
                // on a null processor.
                clientEventProcessor.add(new NormalSyncRequestEvent(Syncer.this));
            }
        }, syncRecurrencePeriod, syncRecurrencePeriod);
    }

    public void cancelNormalSyncExecution() {
        if (this.normalSyncFuture != null) {
            // cancel(true) may interrupt a tick that is running; nulling the field lets later
            // calls skip the cancel.
            this.normalSyncFuture.cancel(true);
            this.normalSyncFuture = null;
        }
    }

    /**
     * Quick method to sync the docs using different instances (other than root filestore)
     */
    protected void syncTreeToCache(String relativePath, FileStore source, FileStore cache) {
        logger.debug("syncTreeToCache");
        // Compares one directory level of source and cache (non-recursive listings) in two passes,
        // then recurses into the collected subdirectories; if either listing is null, this level
        // and everything below it is skipped.
        Map<String, Resource> srcRoot = source.getResources(relativePath, false);
        Map<String, Resource> cacheRoot = cache.getResources(relativePath, false);

        boolean isFromRemote = source.isRemote();

        Set<String> subPaths = new HashSet<>();
        if ((srcRoot != null) && (cacheRoot != null)) {
            for (Resource srcResource : srcRoot.values()) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Checking resource on " + source.getName() + ": " + srcResource.getPath() + " - " + srcResource.getName());
                }

                if (!this.syncFilter.accept(srcResource)) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Ignoring: " + srcResource.getName());
                    }

                    continue;
                }

                Resource cacheResource = cacheRoot.get(srcResource.getPath());

                if (srcResource.isDirectory()) {
                    if (cacheResource == null) {
                        try {
                            // The flag marks direction: a resource read from a non-remote source
                            // is flagged as heading to the server.
                            srcResource.setToServer(!isFromRemote);
                            cache.putDirectory(srcResource);
                        } catch (SyncException e) {
                            logger.error("Syncing error: " + e.getMessage(), e);
                        }
                    }

                    String subPath = srcResource.getPath();
                    subPaths.add(subPath);
                } else {
                    // Copies a file when the cache lacks it or holds an older client-modified
                    // time; for example, cache 1000 and source 2000 copies, while equal times
                    // skip.
                    if ((cacheResource == null) || (cacheResource.getClientModified() < srcResource.getClientModified())) {
                        try {
                            srcResource.setToServer(!isFromRemote);
                            cache.putFile(srcResource, null, false);
                        } catch (SyncException e) {
                            logger.error("Syncing error: " + e.getMessage(), e);
                        }
                    }
                }
            }

            // Re-read after the first pass so the deletion pass sees the cache as just updated.
            cacheRoot = cache.getResources(relativePath, false);

            for (Resource cacheResource : cacheRoot.values()) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Checking resource on " + cache.getName() + ": " + cacheResource.getPath() + " - " + cacheResource.getName());
                }

                if (!this.syncFilter.accept(cacheResource)) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Ignoring: " + cacheResource.getName());
                    }

                    continue;
                }

                Resource srcResource = srcRoot.get(cacheResource.getPath());

                if (cacheResource.isDirectory()) {
                    // Only SYNCED entries missing from the source are deleted; entries with any
                    // other sync type are treated as new and kept.
                    if ((srcResource == null) && (cacheResource.getSyncType() == Resource.SyncType.SYNCED)) {
                        try {
                            cacheResource.setToServer(!isFromRemote);
                            cache.deleteResource(cacheResource);
                        } catch (SyncException e) {
                            logger.error("Syncing error: " + e.getMessage(), e);
                        }
                    }

                    String subPath = cacheResource.getPath();
                    subPaths.add(subPath);
                } else {
                    if ((srcResource == null) && (cacheResource.getSyncType() == Resource.SyncType.SYNCED)) {
                        // SYNCED means it is not new
                        try {
                            cacheResource.setToServer(!isFromRemote);
                            cache.deleteResource(cacheResource);
                        } catch (SyncException e) {
                            logger.error("Syncing error: " + e.getMessage(), e);
                        }
                    }
                }
            }

            // Now scan the subPaths (same as recursive)
            for (String subPath : subPaths) {
                syncTreeToCache(subPath, source, cache);
            }
        }
    }

    public synchronized void syncLocalResource(JNotifyEvent event) {
        try {
            // The handler turns the file-system event into pending changes, and a remote exchange
            // runs only when it reports that some were added.
            boolean changesAdded = eventHandler.handle(event);
            if (changesAdded) {
                syncCacheRemote();
            }
        } catch (APIRequestException | ConnectionException | RuntimeException e) {
            logger.error("syncLocalResource caught exception handling event: " + event, e);
        }
    }

    /**
     * Not synchronized itself; the entry points in this class that call it are. Any exception from
     * the connection check counts as invalid, and the method then returns normally without
     * syncing.
     */
    public void syncCacheRemote() throws APIRequestException, ConnectionException {
        debug("syncCacheRemote " + getSiteName() + " " + getRepoFolder());
        long preTime = System.currentTimeMillis();
        boolean isValidConnection = false;
        try {
            isValidConnection = remote.isValidConnection();
        } catch (Exception e) {
            debug("Not Valid Connection",e);
        }
        if (isValidConnection) {
            cache.checkExpires();
            remoteSync();
        }
        long elapsedTime = System.currentTimeMillis() - preTime;
        debug(getBasicInfo() + ". Cache Sync Finished - " + elapsedTime + " ms");
    }

    /**
     * Order matters: local changes are read from the cache, sent under the subscription id, the
     * response's changes are applied together with the local list, and only then is the session
     * ended with the returned syncId. If applying fails, endSync is skipped.
     */
    private void remoteSync() throws APIRequestException, ConnectionException {
        operationGui.setLookingForChanges(true);
        operationGui.setSyncStatus(SyncStatus.SYNCING);

        SyncStatistics stats = null;

        try {
            stats = context.newStatistics();

            List<Change> localChanges;

            localChanges = cache.getChanges();

            String subscriptionId = cache.getFolder().getSubscriptionId();

            GetChangesResponse changesResponse = doRemoteSync(subscriptionId, localChanges);
            String syncId = changesResponse.getSyncId();

            stats.setResponse(changesResponse);
            List<Change> allChanges = changesResponse.getChanges();

            changesHandler.handle(localChanges, allChanges);

            endSync(subscriptionId, syncId);

            // Posts completion to SyncManager's processor rather than the clientEventProcessor
            // field.
            SyncManager.getInstance().getClientEventProcessor().add(new SyncCompleteEvent());
        } finally {
            operationGui.setLookingForChanges(false);
            operationGui.setSyncStatus(SyncStatus.NOTSYNCING);

            // stats is null only when newStatistics itself failed, so logging is guarded.
            if (stats != null) {
                stats.log();
            }
        }
    }

    public GetChangesResponse doRemoteSync(String subscriptionId, List<Change> input) throws APIRequestException, ConnectionException {
        // The caller's change list is wrapped as the request body, and the service response
        // carries the syncId needed by endSync.
        StartSyncRequest startRequest = new StartSyncRequest(input);
        return syncAPI.sync(startRequest, subscriptionId);
    }

    public void endSync(String subscriptionId, String syncId) throws APIRequestException, ConnectionException {
        syncAPI.end(subscriptionId, syncId);
    }

    private List<Resource> obtainResourcesToSync(FileStore store) {
        // Recursive listing from the store root; every entry not yet SYNCED is returned.
        Map<String, Resource> resources = store.getResources("", true);
        List<Resource> resourcesToSync = new ArrayList<>();
        for (Resource res : resources.values()) {
            logger.trace("Cache Store                   " + res);
            if (res.getSyncType() != Resource.SyncType.SYNCED) {
                resourcesToSync.add(res);
            }
        }

        return resourcesToSync;
    }

    public String getBasicInfo() {
        // A null, empty or "/" repoFolder means the whole site is synced; for example, site "s"
        // with "/docs" gives "Site: s - SubFolder: /docs", while "/" gives "Folder: s".
        if ((this.repoFolder != null) && (!this.repoFolder.isEmpty()) && (!this.repoFolder.equals("/"))) {
            return "Site: " + this.siteName + " - SubFolder: " + this.repoFolder;
        } else {
            return "Folder: " + this.siteName;
        }
    }

    public String getExtendedInfo() {
        if ((this.repoFolder != null) && (!this.repoFolder.isEmpty()) && (!this.repoFolder.equals("/"))) {
            return "Site: " + this.siteName + " - SubFolder: " + this.repoFolder + ", " + this.toString();
        } else {
            return "Folder: " + this.siteName + ", " + this.toString();
        }
    }

    /**
     * Uses only repoFolder and siteName, matching equals, so two syncers for the same site and
     * folder are equal even with different stores or ids and collapse to one entry in hash-based
     * sets.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((repoFolder == null) ? 0 : repoFolder.hashCode());
        result = prime * result + ((siteName == null) ? 0 : siteName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so an instance of a subclass never equals a plain Syncer.
        if (getClass() != obj.getClass())
            return false;
        Syncer other = (Syncer) obj;
        if (repoFolder == null) {
            if (other.repoFolder != null)
                return false;
        } else if (!repoFolder.equals(other.repoFolder))
            return false;
        if (siteName == null) {
            if (other.siteName != null)
                return false;
        } else if (!siteName.equals(other.siteName))
            return false;
        return true;
    }

    public FileStore getLocal() {
        return local;
    }

    public SyncContext getContext() {
        return context;
    }

    public FileStore getRemote() {
        return remote;
    }

    public String getSiteName() {
        return this.siteName;
    }

    public SystemListener getSystemListener() {
        return systemListener;
    }

    public void setSystemListener(SystemListener systemListener) {
        this.systemListener = systemListener;
    }

    public String getRepoFolder() {
        return repoFolder;
    }

    private void debug(String msg) {
        debug(msg, null);
    }

    private void debug(String msg, Throwable e) {
        // Logging is skipped unless debug is enabled, though the message string is already built
        // by the caller.
        if (logger.isDebugEnabled()) {
            if (e == null) {
                logger.debug(msg);
            } else {
                logger.debug(msg, e);
            }
        }
    }

    @Override
    public String toString() {
        // Labels repoFolder as cloudFolder and systemListener as fileSystemEventService; it
        // includes the other collaborators' own toString output.
        return "Syncer [siteName=" + siteName + ", cloudFolder=" + repoFolder + ", local=" + local + ", cache=" + cache
                + ", remote=" + remote + ", syncAPI=" + syncAPI + ", normalSyncFuture=" + normalSyncFuture + ", clientEventProcessor="
                + clientEventProcessor + ", fileSystemEventService=" + systemListener + ", syncFilter=" + syncFilter + ", operationGui="
                + operationGui + "]";
    }
}
