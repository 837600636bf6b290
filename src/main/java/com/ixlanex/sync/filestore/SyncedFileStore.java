package com.ixlanex.sync.filestore;

import com.ixlanex.sync.model.Resource;

/**
 * Encapsulates synced behaviour needed by the application. Syncing is a two actor operation that requires
 * information between icoming source and incoming destination to be retrieved and synced an then assured the
 * two directories are indeed syncd.
 * 
 *
 */
public interface SyncedFileStore extends FileStore {

    /**
     * By iterating through all resources and setting the sync type as {@link Resource.SyncType#SYNCED}, the synd
     * folder is marked as synced.
     */
    void markSynced();

    /**
     * Set a concrete resource to be SYNCED.
     */
    void markSynced(Resource res);

    /**
     * Remove all cache resource data.
     */
    void cleanData();
}
