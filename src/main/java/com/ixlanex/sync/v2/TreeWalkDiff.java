package com.ixlanex.sync.v2;

import static org.alfresco.service.synchronization.api.ChangeType.CREATE_LOCAL;
import static org.alfresco.service.synchronization.api.ChangeType.CREATE_REPOS;
import static org.alfresco.service.synchronization.api.ChangeType.UPDATE_LOCAL;
import static org.alfresco.service.synchronization.api.ChangeType.UPDATE_REPOS;

import com.ixlanex.sync.cache.Cache;
import com.ixlanex.sync.filestore.PathUtils;
import com.ixlanex.sync.filestore.Properties;
import com.ixlanex.sync.manager.ResourceFilter;
import com.ixlanex.sync.model.Resource;
import com.ixlanex.sync.model.Subscription;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.alfresco.service.synchronization.api.Change;
import org.alfresco.service.synchronization.api.ChangeType;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Algorithm V2
 * TreeWalker
 */

public class  TreeWalkDiff
{
    /******************************************************************************************************************/
    /** {@link Logger} to use for logging */
    private static final Logger LOGGER = LoggerFactory.getLogger(TreeWalkDiff.class);

    /******************************************************************************************************************/
    /** Fetch resources recursively */
    private static final boolean DEEP = true;

    /**
     * @param ctxt          the {@link SyncContext}
     * @param filter        the filter
     * @return the changes found between remote and local
     */
    public List<org.alfresco.service.synchronization.api.Change> getChanges(final SyncContext ctxt,
                                                                            ResourceFilter filter)
    {
        LOGGER.debug("############################################################");
        LOGGER.debug("Tree Walk Diff");
        LOGGER.debug("############################################################");

        long start = System.currentTimeMillis();

        try
        {
            // Start with remote fs
            LOGGER.debug("get remote resource");
            // An empty path with DEEP reads the whole remote tree in one call. A null result
            // counts as an empty tree, so every local path then becomes a create.
            Map<String, Resource> remoteMap = ctxt.getRemote().getResources("", DEEP);
            if (remoteMap == null)
            {
                remoteMap = Collections.emptyMap();
            }

            // Then the local fs
            LOGGER.debug("get local resources");
            // Likewise, a null local map makes every remote path a create toward local.
            Map<String, Resource> localMap = ctxt.getLocal().getResources("", DEEP);
            if (localMap == null)
            {
                localMap = Collections.emptyMap();
            }

            // remote events
            List<org.alfresco.service.synchronization.api.Change> list = new LinkedList<>();

            // remote to local
            LOGGER.debug("compare remote -> local");
            // Remote pass first: it yields creates for remote-only paths and all update decisions.
            // The local pass only adds creates for local-only paths, since the update branch runs
            // only when remoteToLocal is true.
            compare(ctxt, filter, list, remoteMap, localMap, true);

            // local to remote
            LOGGER.debug("compare local -> remote");
            compare(ctxt, filter, list, localMap, remoteMap, false);

            return list;
        }
        catch(Exception e)
        {
            LOGGER.error("Error comparing", e);
            // Logged and rethrown unchanged. The try body throws only unchecked exceptions, so no
            // throws clause is needed.
            throw e;
        }
        finally
        {
            long end = System.currentTimeMillis();
            // Runs on success and failure alike.
            LOGGER.debug("ended duration "+(end-start)+" ms");
            LOGGER.debug("############################################################");
        }
    }

    /**
     * Compares remote (cloud) vs local all resources and determines what operations are needed
     * @param ctxt          the {@link SyncContext}
     * @param filter        the filter
     * @param list          the list to store the {@link Change} objects
     * @param from          the from map
     * @param to            the to map
     * @param remoteToLocal true when comparing remote to local, false for local to remote
     */
    private void compare(final SyncContext ctxt,
                         ResourceFilter filter,
                         List<org.alfresco.service.synchronization.api.Change> list,
                         Map<String, Resource> from,
                         Map<String, Resource> to,
                         boolean remoteToLocal)
    {
        Cache cache = ctxt.getCache();
        Subscription folder = ctxt.getSubscription();

        // Enumerate the from entries
        // Sort the path - to ensure parents created before children
        List<String> paths = new LinkedList<>(from.keySet());

        // Filter out folder itself
        paths.remove("/");
        // Root keys "/", "" and null are dropped, so the synced folder itself yields no change.
        // They go before the sort, which can't compare a null key.
        paths.remove("");
        paths.remove(null);

        // Lexical order puts a path before every path that starts with it, e.g. "/a" before
        // "/a/b", so a parent's change is listed before its children's.
        Collections.sort(paths);

        // Decision time
        for (final String path : paths)
        {
            // Source
            Resource fromResource = from.get(path);

            // Not found - how?
            if (fromResource == null)
            {
                // The key is mapped to a null value. It is skipped rather than failing the walk.
                log(path, "from not found", "ignore");
                continue;
            }

            // Check if filtered
            if ((filter != null) && !filter.accept(fromResource))
            {
                // A null filter accepts everything.
                log(path, "filter rejected", "ignore");
                continue;
            }

            // Dest
            Resource toResource = to.get(path);

            // Not found = create
            if (toResource == null)
            {
                // Remote not found locally
                if (remoteToLocal)
                {
                    // A resource found only in the repository becomes CREATE_REPOS. It is built
                    // from the remote resource, so it carries the server timestamp.
                    log(path, "local not found", "create remote -> local");
                    // Extract serverTimestamp from REMOTE
                    list.add(newChange(folder, CREATE_REPOS, fromResource));
                }

                // Local not found remotely
                else
                {
                    log(path, "remote not found", "create local -> remote");
                    // Built from the local resource. A server time below 1 becomes null in
                    // newChange.
                    list.add(newChange(folder, CREATE_LOCAL, fromResource));
                }
            }

            // Found - update
            else
            {
                // Remote to local
                if (remoteToLocal)
                {
                    // Use cache to determine what changed in cloud and local sides
                    Properties cacheServerProps = cache.pathGetServerProperties(path);
                    // Both cache sides must be present for the exact check. If either is missing,
                    // the size check below is used.
                    Properties cacheClientProps = cache.pathGetClientProperties(path);

                    // Both are cached - deterministic
                    if ((cacheServerProps != null) && (cacheClientProps != null))
                    {
                        // Check server
                        long cacheServerMod = cacheServerProps.modified;
                        long remoteServerMod = fromResource.getServerModified();
                        // The server side is checked first, so when both sides changed the remote
                        // update wins, e.g. cache 100 and remote 120 give UPDATE_REPOS without
                        // looking at the local file.
                        if (cacheServerMod < remoteServerMod)
                        {
                            log(path, "cache < remote", "update remote -> local");
                            list.add(newChange(folder, UPDATE_REPOS, fromResource));
                            continue;
                        }
                        else if (cacheServerMod == remoteServerMod)
                        {
                            // Server version is same, now check the client version
                            long cacheClientMod = cacheClientProps.modified;
                            long localClientMod = toResource.getClientModified();
                            // Check client in cache was file was created after download
                            if (cacheClientMod < localClientMod)
                            {
                                // Server unchanged and local newer, e.g. cache 50 and local 60, so
                                // the change goes from local to remote.
                                log(path, "cache < local", "update local -> remote");
                                list.add(newChange(folder, UPDATE_LOCAL, fromResource)); // Source timestamp
                                continue;
                            }
                            // Check cache is up to date
                            // someone changes local file while app is off and utime
                            // reverts it to the same time
                            else if (cacheClientMod == localClientMod)
                            {
                                // Equal times on both sides mean nothing to do, even if the
                                // content was changed and the time set back.
                                log(path, "cache up to date", "ignore");
                                continue;
                            }
                            // Check was cache updated by accident
                            else
                            {
                                // A cache ahead of the local file is only logged, and no change is
                                // produced.
                                log(path, "cache > local", "ignore ** ERROR **");
                                continue;
                            }
                        }
                        // Cache updated too much
                        else
                        {
                            // A cache ahead of the remote is only logged, and no change is
                            // produced.
                            log(path, "cache > remote", "ignore ** ERROR **");
                            continue;
                        }
                    }

                    // NON-DETERMINISTIC - NOT CACHED
                    // Only modified is available, which is not enough to check conflict
                    else
                    {
                        // Size (fast)
                        long sizeS = fromResource.getSize();
                        // Without a cache entry only sizes are compared, and equal sizes are taken
                        // as equal content.
                        long sizeD = toResource.getSize();

                        // Same size - assume md5 is same and no need to update
                        if (sizeS == sizeD)
                        {
                            log(path, "not cached, same size", "ignore");
                            continue;
                        }

                        // size changed so assume md5 also changed
                        else
                        {
                            // Latest wins update
                            // First copy changed local -> safe place
                            log(path, "not cached, diff size", "conflict + update");

                            // Add local
                            Change change = newChange(folder, UPDATE_LOCAL, toResource);
                            // Two changes for one path: the local version first, marked as a
                            // conflict, then the remote update. This branch uses both sides'
                            // resources.
                            change.setConflict(true);
                            list.add(change);
                            // Add remote
                            list.add(newChange(folder, UPDATE_REPOS, fromResource));
                            continue;
                        }
                    }
                }
            }
        }
    }

    private void log(String path, String reason, String action)
    {
        if (!LOGGER.isDebugEnabled())
        {
            return;
        }
        // Padding to 25 aligns the columns. Longer texts are not cut.
        reason = StringUtils.rightPad(reason, 25);
        action = StringUtils.rightPad(action, 25);
        LOGGER.debug("    "+reason+" : "+action+ " : " +path);
    }

    /******************************************************************************************************************/
    /** Constructs a {@link Change} based on the resource */
    public org.alfresco.service.synchronization.api.Change newChange(Subscription folder, ChangeType type, Resource resource)
    {
        String path = resource.getPath();
        String guid = resource.getGuid();
        Long mod = resource.getServerModified();

        // No parent guid gives an empty list, never null.
        List<String> parentIds = new LinkedList<>();
        String parentId  = resource.getParentGuid();
        if (parentId != null)
        {
            parentIds.add(parentId);
        }

        // A server time below 1 means none, e.g. 0 becomes a null timestamp.
        if (mod < 1) mod = null;

        Change change = new Change();
        change.setType(type);
        change.setName(PathUtils.toName(path));
        // The change carries the path made absolute by the subscription folder.
        change.setPath(folder.toAbsolute(path));
        change.setNodeId(guid);
        change.setNodeTimestamp(mod);
        change.setParentNodeIds(parentIds);
        return change;
    }
}
