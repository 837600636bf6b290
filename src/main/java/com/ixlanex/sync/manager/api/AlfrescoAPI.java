/*
 * Operations the sync client runs against the remote API. AbstractAlfrescoAPI implements
 * favourites, the My Files and Shared Files lookups, permissions, rename and the versionable
 * aspect; the remaining methods are left to concrete classes.
 */
package com.ixlanex.sync.manager.api;

import com.ixlanex.sync.exception.APIRequestException;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.Subscription;

import java.util.List;

/**
 * Interface implemented by the classes that interact with the remote API.
 */
public interface AlfrescoAPI {

    public List<Subscription> getFavouriteSites(Account account) throws APIRequestException;

    public String getSitesFolderName() throws APIRequestException;
    
    public String getSitesContainerNodeRef();

    public List<Subscription> getFavouriteFolders(Account account) throws APIRequestException;

    public Subscription getSharedFilesFolder(Account account) throws APIRequestException;

    public Subscription getMyFilesFolder(Account account) throws APIRequestException;

    /**
     * Looks up write permission for a node id.
     */
    public Boolean hasWritePermissions(String nodeId) throws APIRequestException;

    /**
     * These two report failure as false instead of throwing.
     */
    public boolean renameResource(String nodePath, String name);

    public boolean addVersionableAspect(String nodePath);

    public String getPathFromFolderNodeRef(String nodeId);
}
