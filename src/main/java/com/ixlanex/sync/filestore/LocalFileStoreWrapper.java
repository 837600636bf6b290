/*
 * Decorates a local FileStore so that every write, move or delete it makes on disk is also
 * recorded in the sync cache and announced to the echo detector. Each public operation first
 * delegates to the wrapped store and only then updates state, so a SyncException from the store
 * leaves the cache and detector untouched. Paths are normalised to forward slashes before they
 * become cache keys. Client-side properties take the modified time returned by the store, while
 * server-side properties come from the resource and are stored under its guid.
 */
package com.ixlanex.sync.filestore;

import com.ixlanex.sync.cache.Cache;
import com.ixlanex.sync.cache.CacheType;
import com.ixlanex.sync.events.JNotifyEvent;
import com.ixlanex.sync.exception.SyncException;
import com.ixlanex.sync.model.Resource;
import com.ixlanex.sync.v2.JNotifyEventEchoDetector;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalFileStoreWrapper extends FileStoreWrapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalFileStoreWrapper.class);

    private static final boolean PHYSICAL = true;
    private static final boolean LOGICAL = true;
    /**
     * Named flag for the last argument of cache.pathCreated in put.
     */
    private static final boolean DO_NOT_IGNORE = false;
    private static final boolean NO_CHANGE = false;

    /**
     * Shared cache, keyed by normalised path for client state and by guid for server state.
     */
    private final Cache cache;
    /**
     * Told of each file-system event this wrapper's own changes should cause.
     */
    private final JNotifyEventEchoDetector echoDetector;

    public LocalFileStoreWrapper(FileStore local, Cache cache, JNotifyEventEchoDetector echoDetector) {
        super(local);
        this.cache = cache;
        this.echoDetector = echoDetector;
    }

    /**
     * Records a completed put and returns the store's result unchanged; getModified is unboxed
     * here, so that result must carry a modified time.
     */
    private UpdatedProperties put(Resource resource, UpdatedProperties localUpdatedProps, boolean isUpdate) {
        LOGGER.debug("put resource=" + resource + ", upProps=" + localUpdatedProps + ", isUpdate=" + isUpdate);
        
        String guid = resource.getGuid();
        String path = PathUtils.normalisePath(resource.getPath());
        CacheType type = resource.isDirectory() ? CacheType.folder : CacheType.file;
        // Size -1 and a null checksum are stored on the client side; only the modified time is
        // taken from the store's result.
        Properties clientProps = new Properties(localUpdatedProps.getModified(), -1L, null);
        Properties serverProps = new Properties(resource.getServerModified(), resource.getSize(), resource.getMd5());

        // putFile passes its overwrite flag as isUpdate, so overwriting marks the path modified
        // and a new file marks it created; putDirectory always takes the create branch.
        if (isUpdate) {
            // Update client properties
            cache.pathModified(path, clientProps, type, false);

            // Expect a single event from JNotify
            echoDetector.expect(JNotifyEvent.Type.MODIFIED, path, null);
        } else {
            // Create client properties with the resource guid
            cache.pathCreated(path, clientProps, guid, type, false, DO_NOT_IGNORE);

            // Expect a single event from JNotify
            echoDetector.expect(JNotifyEvent.Type.CREATED, path, null);
        }

        // Record the server properties
        cache.guidUpdateServerProperties(guid, serverProps);

        return localUpdatedProps;
    }

    /**
     * The cache entry moves from the old path to the new one, and the server properties describe
     * the destination resource, not the source.
     */
    private UpdatedProperties move(Resource resource, Resource toResource, UpdatedProperties localUpdatedProps) {
        LOGGER.debug("move resource=" + resource + ", toResource=" + toResource + ", upProps=" + localUpdatedProps);

        String guid = resource.getGuid();
        String path = PathUtils.normalisePath(resource.getPath());
        String toPath = PathUtils.normalisePath(toResource.getPath());
        long localMod = localUpdatedProps.getModified();
        CacheType type = resource.isDirectory() ? CacheType.folder : CacheType.file;
        Properties clientProps = new Properties(localMod, -1L, null);
        Properties serverProps = new Properties(toResource.getServerModified(), toResource.getSize(), toResource.getMd5());

        cache.pathMoved(path, toPath, clientProps, type, false);
        cache.guidUpdateServerProperties(guid, serverProps);
        // A rename is expected with both the old and the new path, so a matching event can be
        // paired with this move.
        echoDetector.expect(JNotifyEvent.Type.RENAMED, path, toPath);

        return localUpdatedProps;
    }

    private void delete(Resource resource) {
        LOGGER.debug("delete resource=" + resource);

        String path = PathUtils.normalisePath(resource.getPath());

        // Passed to pathDeleted for both delete variants.
        boolean tombDoNotPurge = true;
        
        cache.pathDeleted(path, tombDoNotPurge, false);
        echoDetector.expect(JNotifyEvent.Type.DELETED, path, null);        
    }

    /**
     * Same cache update as delete(Resource), but it registers no expected event with the detector.
     */
    private void delete(String path) {
        LOGGER.debug("delete path=" + path);
        
        path = PathUtils.normalisePath(path);
        
        boolean tombDoNotPurge = true;
        
        cache.pathDeleted(path, tombDoNotPurge, false);
    }

    @Override
    public UpdatedProperties putFile(Resource resource, InputStream stream, boolean overwrite) throws SyncException {
        LOGGER.debug("putFile " + resource.getName());
        // The store writes first; its result then feeds put, with overwrite deciding between
        // update and create.
        return put(resource, super.putFile(resource, stream, overwrite), overwrite);
    }

    @Override
    public UpdatedProperties putDirectory(Resource resource) throws SyncException {
        LOGGER.debug("putDirectory " + resource.getName());
        return put(resource, super.putDirectory(resource), false);
    }

    @Override
    public UpdatedProperties moveResource(Resource resource, Resource toResource) throws SyncException {
        LOGGER.debug("moveResource " + resource.getName());
        return move(resource, toResource, super.moveResource(resource, toResource));
    }

    @Override
    public void deleteResource(Resource resource) throws SyncException {
        LOGGER.debug("deleteResource " + resource.getName());
        super.deleteResource(resource);
        delete(resource);
    }

    /**
     * The store moves the file to a conflict path and returns that path; only the original path's
     * cache entry is then dropped as deleted.
     */
    @Override
    public String moveToConflict(String path) throws SyncException {
        String conflictPath = super.moveToConflict(path);
        delete(path);
        return conflictPath;
    }
}
