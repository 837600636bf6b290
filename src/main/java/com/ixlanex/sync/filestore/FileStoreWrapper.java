/*
 * Implements FileStore by forwarding every call unchanged to the delegate given at construction.
 * It returns the delegate's results and lets its exceptions propagate. Because it adds no
 * behavior, a subclass can override only the methods it needs to change, and every other method
 * keeps the delegate's behavior. The delegate is not checked for null, so a null delegate fails
 * with NullPointerException on the first call.
 */
package com.ixlanex.sync.filestore;

import com.ixlanex.sync.exception.SyncException;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.Resource;
import com.ixlanex.sync.model.Subscription;

import java.io.InputStream;
import java.util.Map;

public class FileStoreWrapper implements FileStore {

    /**
     * This is the single wrapped store, and all state lives there. For example, calling setNew on
     * the wrapper and then isNew reads back the delegate's own flag.
     */
    private final FileStore delegate;

    public FileStoreWrapper(FileStore delegate) {
        this.delegate = delegate;
    }

    @Override
    public UpdatedProperties putFile(Resource leaf, InputStream is, boolean update) throws SyncException {
        // The content stream is handed over without being read or closed here, so its handling is
        // left entirely to the delegate and the caller.
        return delegate.putFile(leaf, is, update);
    }

    @Override
    public UpdatedProperties putDirectory(Resource containerToCreate) throws SyncException {
        return delegate.putDirectory(containerToCreate);
    }

    @Override
    public UpdatedProperties moveResource(Resource resource, Resource target) throws SyncException {
        // The resource and target are passed through as given, and the delegate's
        // UpdatedProperties result is returned unchanged.
        return delegate.moveResource(resource, target);
    }

    @Override
    public void deleteResource(Resource resource) throws SyncException {
        // Exceptions thrown by the delegate reach the caller directly, with no wrapping or
        // logging.
        delegate.deleteResource(resource);
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public Subscription getFolder() {
        return delegate.getFolder();
    }

    @Override
    public Account getAccount() {
        return delegate.getAccount();
    }

    @Override
    public boolean isValidConnection() {
        return delegate.isValidConnection();
    }

    @Override
    public Map<String, Resource> getResources(String path, boolean nested) {
        // The returned map is the delegate's own object, so the caller sees exactly what the
        // delegate produced.
        return delegate.getResources(path, nested);
    }

    @Override
    public InputStream getFile(Resource resource) {
        return delegate.getFile(resource);
    }

    @Override
    public boolean existsResource(String path) {
        return delegate.existsResource(path);
    }

    @Override
    public Resource getResource(String user_pathAndFileName) {
        return delegate.getResource(user_pathAndFileName);
    }

    @Override
    public Resource obtainResourceByGuid(String guid) {
        // Returns whatever the delegate returns, including null when the guid is not found, as the
        // interface documents.
        return delegate.obtainResourceByGuid(guid);
    }

    @Override
    public boolean isLocal() {
        return delegate.isLocal();
    }

    @Override
    public boolean isRemote() {
        return delegate.isRemote();
    }

    @Override
    public boolean isCache() {
        return delegate.isCache();
    }

    @Override
    public long getModified(Resource resource) {
        return delegate.getModified(resource);
    }

    @Override
    public String moveToConflict(String resPath) throws SyncException {
        // The new path or name produced by the delegate is returned unchanged.
        return delegate.moveToConflict(resPath);
    }

    @Override
    public boolean isDirectory(String path) {
        return delegate.isDirectory(path);
    }

    @Override
    public boolean isEmptyFileOrDirectory(String path) {
        return delegate.isEmptyFileOrDirectory(path);
    }

    @Override
    public boolean isNew() {
        return delegate.isNew();
    }

    @Override
    public void setNew(boolean isNew) {
        delegate.setNew(isNew);
    }
}
