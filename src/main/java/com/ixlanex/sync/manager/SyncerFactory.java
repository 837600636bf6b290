/*
 * Creates Syncer instances from the given stores and settings and logs each new one at debug
 * level; it keeps no state beyond its logger.
 */
package com.ixlanex.sync.manager;

import com.ixlanex.sync.cache.Cache;
import com.ixlanex.sync.events.PathFilterIgnored;
import com.ixlanex.sync.filestore.FileStore;
import com.ixlanex.sync.filestore.RemoteFileStore;
import com.ixlanex.sync.syncservice.api.AlfrescoSync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncerFactory {

    private final static Logger LOGGER = LoggerFactory.getLogger(SyncerFactory.class);

    public Syncer newSyncer(FileStore local, Cache cache, RemoteFileStore remote, String siteName, String subFolder, String subscriberId, AlfrescoSync syncAPI, PathFilterIgnored pathFilterIgnored) {

        // subFolder becomes the syncer's repoFolder, and the remote store is kept only as a
        // FileStore.
        Syncer syncer = new Syncer(local, cache, remote, siteName, subFolder, subscriberId, syncAPI, pathFilterIgnored);
        LOGGER.debug("newSyncer: " + syncer);
        return syncer;
    }

}
