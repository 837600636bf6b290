package com.ixlanex.sync.v3;

import java.io.InputStream;

/**
 * Tree content actions.
 */
public interface TreeContent {

    /**
     * Create content folder action.
     * 
     * @param path path
     * @param guid guid
     * @param masterModified master modified
     * @param parentGuid parent guid
     * @return element
     */
    Element createContentFolder(String path, String guid, long masterModified, String parentGuid);
    
    /**
     * Create content file action.
     * 
     * @param path path
     * @param guid guid
     * @param masterModified master modified
     * @param parentGuid parent guid
     * @param content content
     * @return element
     */
    Element createContentFile(String path, String guid, long masterModified, String parentGuid, InputStream content);

    /**
     * Update content file action.
     * 
     * @param path path
     * @param guid guid
     * @param masterModified master modified
     * @param content content
     * @return element
     */
    Element updateContentFile(String path, String guid, long masterModified, InputStream content);

    /**
     * Rename content action.
     * 
     * @param path path
     * @param guid guid
     * @param masterModified master modified
     * @param toName to name
     * @return element
     */
    Element renameContent(String path, String guid, long masterModified, String toName);

    /**
     * Reparent content action.
     * 
     * @param path path
     * @param guid guid
     * @param masterModified master modified
     * @param toParentGuid to parent guid
     * @return element
     */
    Element reparentContent(String path, String guid, long masterModified, String toParentGuid);
    
    /**
     * Move content action.
     * 
     * @param path path
     * @param guid guid
     * @param masterModified master modified
     * @param toPath to path
     * @return element
     */
    Element moveContent(String path, String guid, long masterModified, String toPath);

    /**
     * Remove content action.
     * 
     * @param path path
     * @param guid guid
     * @return element
     */
    Element removeContent(String path, String guid);

    /**
     * Conflict content action.
     * 
     * @param path path
     * @param guid guid
     * @return element
     */
    Element conflictContent(String path, String guid);

    /**
     * Read content file action.
     * 
     * @param path path
     * @param guid guid
     * @return content
     */
    InputStream readContentFile(String path, String guid);

    /**
     * Get content actual mtime action.
     * 
     * @param path path
     * @param guid guid
     * @return mtime
     */
    long getContentActualModified(String path, String guid);

    /**
     * Get content actual path action.
     * 
     * @param path path
     * @param guid guid
     * @return actual path
     */
    String getContentActualPath(String path, String guid);

    /**
     * Get content actual attributes action.
     * 
     * @param path path
     * @param guid guid
     * @return attributes
     */
    Attributes getContentActualAttributes(String path, String guid);

    /**
     * Get content path action.
     * 
     * @param path path
     * @param guid guid
     * @return path
     */
    String getContentPath(String path, String guid);
    
    /**
     * Archive all content action.
     */
    void archiveAllContent();
}
