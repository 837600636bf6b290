/*
 * Keeps sync state as a LinkedHashMap from path to Resource, serialized whole into one file at
 * syncFilePath. Each change reads the full map through getResources with an empty path and deep
 * set, edits it in memory and rewrites the file through saveToFile, so no map is held between
 * calls. Edits tag entries CREATED, MODIFIED or DELETED, and markSynced later turns the tags into
 * SYNCED and drops DELETED entries. Only resource metadata is kept; the two methods that would
 * hand back file content throw UnsupportedOperationException.
 */
package com.ixlanex.sync.filestore;

import com.ixlanex.sync.exception.CacheReadException;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.Folder;
import com.ixlanex.sync.model.Resource;
import com.ixlanex.sync.model.Resource.SyncType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a cache to set between the real information in the src storage
 * and the target source system, persisted in a serialized sync data file.
 */
public class CacheFileStore extends AbstractLoggableFileStore implements SyncedFileStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(CacheFileStore.class);

    private static final String NAME = "Cache";
    private String syncFilePath;

    /**
     * folder and account are inherited fields; the cache file is made at once so that later reads
     * find a file, even an empty one.
     */
    public CacheFileStore(String syncFilePath, Folder folder, Account acc) {
        this.syncFilePath = syncFilePath;
        this.folder = folder;
        this.account = acc;
        initCacheFile();
    }

    private void initCacheFile() {
        File syncFile = new File(syncFilePath);

        // A failed create is only logged and the store is still built; canConnect then reports
        // false because the file does not exist.
        if (!syncFile.isFile()) {
            try {
                syncFile.createNewFile();
            } catch (IOException e) {
                LOGGER.error("Can't create cache data file for sync");
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Save all resources on the filesystem.
     * 
     * @param resources
     */
    @SuppressWarnings("unchecked")
    private void saveToFile(Map<String, Resource> resources) {
        File file = new File(syncFilePath);
        FileOutputStream fileStream = null;
        ObjectOutputStream objectStream = null;

        try {
            // FileOutputStream truncates the file, so every save replaces the whole cache with the
            // given map.
            fileStream = new FileOutputStream(file);
            objectStream = new ObjectOutputStream(fileStream);
            // The argument must be a LinkedHashMap; any other Map type makes this cast throw
            // ClassCastException, which none of the catch blocks here handle.
            objectStream.writeObject((LinkedHashMap<String, Resource>) resources);
        } catch (FileNotFoundException e) {
            // Write failures are only logged, so callers cannot tell that a save failed.
            getLogger().error("Sync File Data not found");
            getLogger().error(e.toString());
        } catch (IOException e) {
            getLogger().error("Failed when writting sync file data");
            getLogger().error(e.toString());
        } finally {
            // The object stream is closed before the file stream it wraps, and each close failure
            // is logged on its own.
            if (objectStream != null) {
                try {
                    objectStream.close();
                } catch (IOException e) {
                    getLogger().error("Failed when closing sync file ObjectOutputStream");
                    getLogger().error(e.toString());
                }
            }
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    getLogger().error("Failed when closing sync file FileOutputStream");
                    getLogger().error(e.toString());
                }
            }
        }
    }

    @Override
    public void markSynced() {
        Map<String, Resource> srcRoot = this.getResources("", true);
        Map<String, Resource> syncedRoot = new LinkedHashMap<String, Resource>();

        if (srcRoot == null) {
            return;
        }

        // For example, entries /a CREATED and /b DELETED leave a file holding only /a as SYNCED,
        // because deleted entries are not copied into syncedRoot.
        for (Resource srcResource : srcRoot.values()) {
            if (srcResource.getSyncType() != SyncType.DELETED) {
                srcResource.setSyncType(SyncType.SYNCED);
                if (srcResource.getFrom() != null) {
                    srcResource.setFrom(null);
                }
                syncedRoot.put(srcResource.getPath(), srcResource);
            }
        }

        saveToFile(syncedRoot);
    }

    @Override
    public void markSynced(Resource res) {
        // The cached entry and the full map come from two separate reads; the cached entry is
        // written back over its own path in srcRoot.
        Resource cacheResource = this.getResource(res.getPath());
        Map<String, Resource> srcRoot = this.getResources("", true);

        if (srcRoot == null || cacheResource == null) {
            return;
        }

        if (cacheResource.getSyncType() != SyncType.DELETED) {
            cacheResource.setSyncType(SyncType.SYNCED);
            if (cacheResource.getFrom() != null) {
                cacheResource.setFrom(null);
            }
            // Size and modified time are taken from the synced resource, so the cache matches the
            // other side after the sync.
            cacheResource.setSize(res.getSize());
            cacheResource.setModified(res.getModified());
            srcRoot.put(cacheResource.getPath(), cacheResource);
        } else {
            // Remove deleted resources when synced
            srcRoot.remove(cacheResource.getPath());
        }

        saveToFile(srcRoot);
    }

    @Override
    public File getFileFromResource(Resource resource) {
        throw new UnsupportedOperationException();
    }

    protected boolean canConnect() {
        File syncFile = new File(syncFilePath);
        // All three checks must pass; a file that exists but is read-only still counts as not
        // connectable.
        return (syncFile.exists() && syncFile.canRead() && syncFile.canWrite()) ? true : false;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Map<String, Resource> listResources(String path, boolean deep) {
        Map<String, Resource> resources = new LinkedHashMap<String, Resource>();
        File file = null;
        FileInputStream fileStream = null;
        ObjectInputStream objectStream = null;

        try {
            file = new File(syncFilePath);
            fileStream = new FileInputStream(file);
            objectStream = new ObjectInputStream(fileStream);
            resources = (LinkedHashMap<String, Resource>) objectStream.readObject();
            // A shallow listing filters the freshly read map in place down to the direct children
            // of path.
            if (!deep) {
                cleanResources(path, resources);
            }
        } catch (FileNotFoundException e) {
            // A missing or empty file is overwritten with an empty map. A freshly
            // created empty file fails in the ObjectInputStream constructor with an EOFException
            // and is reset the same way.
            this.saveToFile(resources);
        } catch (IOException e) {
            getLogger().error("Failed when reading sync file");
            getLogger().error(e.toString());
            // An empty file cannot hold a serialized map, so it alone is reset to an empty map and
            // an empty result is returned; a non-empty unreadable file throws instead of being
            // overwritten.
            if (file.length() != 0) {
                throw new CacheReadException("Failed when reading sync file " + syncFilePath, e);
            }
            this.saveToFile(resources);
        } catch (ClassNotFoundException e) {
            getLogger().error("Failed when reading sync file");
            getLogger().error(e.toString());
            // A class missing from the classpath always fails the read and never resets the cache.
            throw new CacheReadException("Failed when reading sync file " + syncFilePath, e);
        } finally {
            if (objectStream != null) {
                try {
                    objectStream.close();
                } catch (IOException e) {
                    getLogger().error("Failed when closing sync file ObjectInputStream");
                    getLogger().error(e.toString());
                }
            }
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    getLogger().error("Failed when closing sync file FileInputStream");
                    getLogger().error(e.toString());
                }
            }
        }

        return resources;
    }

    private void cleanResources(String path, Map<String, Resource> resources) {
        Iterator<String> it = resources.keySet().iterator();
        while (it.hasNext()) {
            String p = it.next();
            if (path.isEmpty()) {
                // With an empty path only top-level keys stay: /a has its last slash at index 0
                // and stays, while /a/b (index 2) and a (index -1) are removed.
                if (p.lastIndexOf("/") != 0) {
                    it.remove();
                }
            } else {
                // Keeps keys whose parent equals path: for path /a, /a/b stays but /a/b/c is
                // dropped because its parent is /a/b.
                if (!FilenameUtils.getFullPathNoEndSeparator(p).equals(path)) {
                    it.remove();
                }
            }
        }
    }

    @Override
    protected InputStream getFileStreamFromResource(Resource resource) {
        throw new UnsupportedOperationException();
    }

    protected void displace(Resource sourceResource, Resource targetResource) {
        Map<String, Resource> resources = this.getResources("", true);
        // Moves the cache entry from the source path to the target path, carrying over its from
        // value; the target keeps its own sync type.
        Resource cacheResource = resources.get(sourceResource.getPath());
        if (cacheResource != null) {
            resources.remove(cacheResource.getPath());
            if (cacheResource.getFrom() != null) {
                targetResource.setFrom(cacheResource.getFrom());
            }
            resources.put(targetResource.getPath(), targetResource);
            saveToFile(resources);
        } else {
            // A source not in the cache makes the target a new CREATED entry.
            targetResource.setSyncType(SyncType.CREATED);
            resources.put(targetResource.getPath(), targetResource);
            saveToFile(resources);
        }
    }

    protected void putFileFromStream(Resource resource, InputStream stream) {
        Map<String, Resource> resources = this.getResources("", true);
        // Putting /x.txt into a cache without it gives CREATED; putting it again gives MODIFIED,
        // even if it was never synced in between.
        Resource previous = resources.get(resource.getPath());
        SyncType syncType = null;
        if (previous == null) {
            syncType = SyncType.CREATED;
        } else {
            syncType = SyncType.MODIFIED;
        }
        resource.setSyncType(syncType);
        resources.put(resource.getPath(), resource);
        saveToFile(resources);
    }

    protected void createDirectory(Resource resource) {
        Map<String, Resource> resources = this.getResources("", true);
        // Always CREATED, even when an entry already sits at that path; the new resource replaces
        // it.
        resource.setSyncType(SyncType.CREATED);
        resources.put(resource.getPath(), resource);
        saveToFile(resources);
    }

    protected void removeResource(Resource resource) {
        Map<String, Resource> resources = this.getResources("", true);
        Resource cacheResource = resources.get(resource.getPath());
        if (cacheResource != null) {
            // The given resource, not the cached one, is stored and marked DELETED so that
            // markSynced can drop it; nothing happens for a path the cache does not hold.
            resource.setSyncType(SyncType.DELETED);
            resources.put(resource.getPath(), resource);
            // Descendants are removed from the map outright rather than marked, so only the top
            // entry carries the DELETED tag.
            removeChildren(cacheResource, resources);
            saveToFile(resources);
        }
    }

    /**
     * Element deletion recursively based on cache references.
     * 
     * @param resource
     * @param resources
     */
    private void removeChildren(Resource resource, Map<String, Resource> resources) {

        // If we are longing to delete a directory, all sub elements need
        // to be removed too.
        if (resource.isDirectory()) {
            // Children are read from the file, which still holds them because the edited map is
            // saved only after the recursion ends.
            Map<String, Resource> childResources = this.getResources(resource.getPath(), false);
            for (Resource childRes : childResources.values()) {
                // Removing children
                resources.remove(childRes.getPath());
                // Each child recurses with its own shallow read, so a directory tree of any depth
                // is cleared.
                removeChildren(childRes, resources);
            }
        }
    }

    protected Resource obtainResource(String path) {
        // Looks the path up in the full map and returns null when it is absent.
        Map<String, Resource> srcRoot = this.getResources("", true);
        // Search for path inside resources
        return srcRoot.get(path);
    }

    protected boolean exists(String path) {
        // Goes through getResource, so existence is decided by the cache file, not by the real
        // filesystem.
        return (this.getResource(path) != null) ? true : false;
    }

    public void cleanData() {
        LOGGER.debug("Removing cache data...");
        Map<String, Resource> resources = new LinkedHashMap<String, Resource>();
        // Writing an empty map keeps the file a valid serialized cache rather than an empty file.
        saveToFile(resources);
    }
}
