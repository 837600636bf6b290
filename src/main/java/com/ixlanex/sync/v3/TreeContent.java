package com.ixlanex.sync.v3;

import java.io.InputStream;

/**
 * Tree content actions.
 */
public interface TreeContent {

    /**
     * Create content folder action.
     * 
     * @param parentPath parent path
     * @param name name
     * @param masterModified master modified
     * @param guid guid
     * @return element
     */
    Element createContentFolder(String parentPath, String name, long masterModified, String guid);
    
    /**
     * Create content file action.
     * 
     * @param parentPath parent path
     * @param name name
     * @param masterModified master modified
     * @param guid guid
     * @param content content
     * @return element
     */
    Element createContentFile(String parentPath, String name, long masterModified, String guid, InputStream content);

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
     * @param newName new name
     * @param masterModified master modified
     * @param guid guid
     * @return element
     */
    Element renameContent(String path, String newName, long masterModified, String guid);

    /**
     * Reparent content action.
     * 
     * @param path path
     * @param newParentPath new parent path
     * @param masterModified master modified
     * @param guid guid
     * @return element
     */
    Element reparentContent(String path, String newParentPath, long masterModified, String guid);
    
    /**
     * Move content action.
     * 
     * @param path path
     * @param newPath new path
     * @param masterModified master modified
     * @param guid guid
     * @return element
     */
    Element moveContent(String path, String newPath, long masterModified, String guid);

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
