package com.ixlanex.sync.v2;

import com.ixlanex.sync.cache.Cache;
import com.ixlanex.sync.cache.CacheType;
import com.ixlanex.sync.exception.SyncException;
import com.ixlanex.sync.filestore.Properties;
import com.ixlanex.sync.model.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rebuilds one folder on the local side and in the cache from its remote state. Inconsistent
 * states are logged and thrown as IllegalStateException.
 */
public class Repairer
{
    /******************************************************************************************************************/
    /** {@link Logger} */
    private static final Logger LOGGER = LoggerFactory.getLogger(Repairer.class);

    /******************************************************************************************************************/
    /** Not Ignored **/
    private final boolean DO_NOT_IGNORE = false;

    /******************************************************************************************************************/
    /** Do not add a change **/
    private final boolean DO_NOT_ADD_CHANGE = false;

    /******************************************************************************************************************/
    /** {@link com.ixlanex.sync.v2.SyncContext} **/
    private final SyncContext context;

    /******************************************************************************************************************/
    /** Constructor
     * @param context the {@link com.ixlanex.sync.v2.SyncContext} */
    public Repairer(final SyncContext context)
    {
        this.context = context;
    }

    /***************************************************************************************************************/
    /** Examines the state of the path in local/cache/remote and creates ensuring
     * everying correct.
     */
    public void repairPath(String path)
    {
        // Looked up through the remote wrapper. A missing path is an error, not a no-op.
        Resource remoteResource = context.getRemote().getResource(path);
        if (remoteResource == null)
        {
            throw error("remote path not found path="+path);
        }
        repair(remoteResource);
    }
    
    /***************************************************************************************************************/
    /** Examines the state of the guid in local/cache/remote and creates ensuring
     * everying correct.
     */
    public void repairGuid(String guid)
    {
        Resource remoteResource = context.getRemote().obtainResourceByGuid(guid);
        if (remoteResource == null)
        {
            throw error("remote guid not found guid="+guid);
        }
        repair(remoteResource);
    }
    
    /***************************************************************************************************************/
    /** Examines the state of the folder in local/cache/remote and creates ensuring
     * everying correct.
     */
    private void repair(Resource remoteResource)
    {
        String remotePath = remoteResource.getPath();
        String guid = remoteResource.getGuid();
       
        // Check the parent exists
        Checker checker = context.getChecker();
        // The parent is ensured first so the folder below can be created under it.
        checker.ensureGuidExists(remoteResource.getParentGuid());
                    
        // Check cache
        Cache cache = context.getCache();
        String cachePath = cache.guidToPath(guid);
        // The cache lookup by guid decides the branch: known guid with the same path, known guid
        // with another path, or unknown guid.
        boolean inCache = cachePath != null;

        // Guid registered in cache?
        if (inCache)
        {
            // Check path
            if (cachePath != null && cachePath.equals(remotePath))
            {
                // Not in local O/S
                // REPAIR
                // recreate the resource on local and cache
                // 
                LOGGER.debug("repair not in local - creating "+guid);

                try
                {
                    // The guid is already in the cache, so the raw local store is used here. The
                    // not-in-cache branch below goes through the wrapper, which is built with the
                    // cache.
                    context.getRawLocal().putDirectory(remoteResource);
                }
                catch (SyncException e)
                {
                    // SyncException is checked, so callers see a RuntimeException whose cause is
                    // the SyncException.
                    throw new RuntimeException(e);
                }
            } 
            else
            {
                // Guid in cache but the paths are different
                throw error("repair cache ("+cachePath+") and remote ("+remotePath+") paths differ guid="+guid);
            }
        }

        // Guid not registered in cache
        else
        {
            // Check the path
            Resource local = context.getLocal().getResource(remotePath);
            // A local file at the folder's path is an error. An existing local folder only needs a
            // cache entry.
            if (local != null)
            {
                // Check if folder
                if (!local.isDirectory())
                {
                    // File?
                    throw error("local path not a folder guid="+guid);
                }

                // REPAIR
                // Create entry in cache for this folder

                LOGGER.debug("repair not in cache - creating "+guid);

                Properties localProps = new Properties(local.getClientModified(), local.getSize(), local.getMd5());
                // Cache properties come from the local folder. The two flags are passed by
                // position: not ignored, then no change added.
                cache.pathCreated(remotePath, localProps, guid, CacheType.folder, DO_NOT_IGNORE, DO_NOT_ADD_CHANGE);
            }
            else
            {
                // Not in local also
                // REPAIR
                // recreate the resource on local and cache
                // 

                LOGGER.debug("repair not in cache or local - creating "+guid);

                try
                {
                    // Neither the cache nor the local side knows the folder, so it is created
                    // through the wrapper store.
                    context.getLocal().putDirectory(remoteResource);
                }
                catch (SyncException e)
                {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /******************************************************************************************************************/
    /** Logs an error and creates the matching exception */
    private IllegalStateException error(String message)
    {
        LOGGER.error(message);
        // Returned, not thrown, so callers write "throw error(...)" and the compiler sees the
        // branch end.
        return new IllegalStateException(message);
    }
}
