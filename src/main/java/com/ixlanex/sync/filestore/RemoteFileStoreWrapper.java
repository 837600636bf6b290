/*
 * Decorates a remote FileStore so that each put or move result updates the cache's server-side
 * state. When the store's result carries a new guid, the old guid is replaced in the cache and
 * recorded in the guid map, and later writes use the new guid. The server properties stored hold
 * the result's modified time only. A null result is passed back untouched with no cache change.
 * This class does not override deletion.
 */
package com.ixlanex.sync.filestore;

import com.ixlanex.sync.cache.Cache;
import com.ixlanex.sync.exception.SyncException;
import com.ixlanex.sync.model.Resource;
import com.ixlanex.sync.v2.GuidMap;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteFileStoreWrapper extends FileStoreWrapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteFileStoreWrapper.class);

    private final Cache cache;
    private final GuidMap guidMap;
    
    public RemoteFileStoreWrapper(FileStore remote, Cache cache, GuidMap guidMap) {
        super(remote);
        this.cache = cache;
        this.guidMap = guidMap;
    }

    private UpdatedProperties update(String guid, UpdatedProperties props) {        
        
        // With a null result nothing is logged or recorded.
        if (props != null) {
            
            LOGGER.debug("update guid=" + guid + ", props=" + props);
            
            String newGuid = props.getGuid();
            // Re-keying happens before the properties are stored, so they land under the new guid;
            // for example, old guid a and returned guid b make the cache entry b, map a to b, then
            // store properties for b.
            if (newGuid != null) {
                cache.guidUpdateServerGUID(guid, newGuid);
                guidMap.put(guid, newGuid);
                guid = newGuid;
            }

            props.getParentGuid();

            Long newModified = props.getModified();
            // Size and checksum are not available from the result, so -1 and null are recorded.
            Long newSize = -1l;
            String newChecksum = null;
            
            Properties serverProps = new Properties(newModified, newSize, newChecksum);
            cache.guidUpdateServerProperties(guid, serverProps);
        }
        
        return props;       
    }

    @Override
    public UpdatedProperties putFile(Resource resource, InputStream stream, boolean overrite) throws SyncException {
        LOGGER.debug("putFile " + resource.getName());
        return update(resource.getGuid(), super.putFile(resource, stream, overrite));
    }

    @Override
    public UpdatedProperties putDirectory(Resource resource) throws SyncException {
        LOGGER.debug("putDirectory " + resource.getName());
        return update(resource.getGuid(), super.putDirectory(resource));
    }

    @Override
    public UpdatedProperties moveResource(Resource resource, Resource targetResource) throws SyncException {
        LOGGER.debug("moveResource " + resource.getName());
        return update(resource.getGuid(), super.moveResource(resource, targetResource));
    }
}
