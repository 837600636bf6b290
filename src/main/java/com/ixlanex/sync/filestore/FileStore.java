package com.ixlanex.sync.filestore;

import com.ixlanex.sync.exception.SyncException;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.Resource;
import com.ixlanex.sync.model.Subscription;

import java.io.InputStream;
import java.util.Map;

/**
 *
 * A <em>File Store</em> is a "Virtual filesystem" that
 * can be used to query, create files/folders and set properties.
 *
 */
public interface FileStore {

    /**
     * @return an descriptive name for this file store.
     */
    String getName();

    /**
     * @return the folder that this filestore uses a base to look for resources. <b>Could be {@code null}</b>.
     */
    Subscription getFolder();

    /**
     * @return the account that this filestore works against. <b>Could be {@code null}</b>.
     */
    Account getAccount();

    /**
     *
     * @return {@code true} if it can perform operations on this filestore, {@code false} otherwise.
     */
    boolean isValidConnection();

    /**
     *
     * @return a collection of the resources that this filestore contains under the given path,
     * optionally including nested ones.
     */
    Map<String, Resource> getResources(String path, boolean nested);

    /**
     *
     * @param resource to be retrieved.
     * @return Content inputStream
     */
    InputStream getFile(Resource resource);

    /**
     *
     * @param leaf to be persisted.
     * @param is content's input stream
     * @param update if this is an update operation
     */
    UpdatedProperties putFile(Resource leaf, InputStream is, boolean update) throws SyncException;

    /**
     *
     * @param containerToCreate to be persisted.
     */
    UpdatedProperties putDirectory(Resource containerToCreate) throws SyncException;

    /**
     * Delete the resource passed in.
     * @param resource to delete.
     */
    void deleteResource(Resource resource) throws SyncException;

    /**
     * Moves this resource to the container resource passed in.
     * @param resource Resource to be moved
     * @param target Target resource
     */
    UpdatedProperties moveResource(Resource resource, Resource target) throws SyncException;

    /**
     *
     * @param path to check
     * @return true if the file or folder exists.
     */
    boolean existsResource(String path);

    /**
     *
     * @param user_pathAndFileName to retrieve the Resource.
     * @return the Resource object associated to the path passed as a parameter.
     */
    Resource getResource(String user_pathAndFileName);

    /**
     * Retrieves the Resource associated to the guid. If guid is not present in the FileStore,
     * <b>null</b> is returned.
     *
     * @param guid the Alfresco GUID to find.
     *
     * @return the Resource associated to the GUID. <b>null</b> if not found.
     */
    Resource obtainResourceByGuid(String guid);


    /**
     *
     * @return true if this is a Local Filestore.
     */
    boolean isLocal();

    /**
     *
     * @return true if this is a Remote Filestore.
     */
    boolean isRemote();

    /**
     *
     * @return true if this is a Cache Filestore.
     */
    boolean isCache();

    /**
     * The Resource could be located on a Local Filestore or a Remote Filestore.
     *
     * @param resource resource associated to the File or folder.
     *
     * @return Last modified timestamp.
     */
    long getModified(Resource resource);


    /**
     * Moves the resource at the given path into conflict.
     */
    String moveToConflict(final String resPath) throws SyncException;

    /**
     *
     * @return true if the path passed in is a found folder.
     * @param path
     */
    boolean isDirectory(String path);

    /**
     *
     * @return true if the path passed in is an empty file or folder.
     * @param path
     */
    boolean isEmptyFileOrDirectory(String path);

    /**
     * A flag with no further contract in this interface. Its meaning is left to each
     * implementation, and setNew is its only writer here.
     */
    boolean isNew();

    /**
     * Through FileStoreWrapper this writes to the wrapped store, so every wrapper around the same
     * store sees the same value.
     */
    void setNew(boolean isNew);
}
