package com.ixlanex.sync.v3;

import com.ixlanex.sync.v3.events.Events;

import java.util.List;
import java.util.Set;

/**
 * Tree data.
 */
public interface TreeData {

    /**
     * Returns the local folder path which is the source files or alternative target.
     * 
     * @return source
     */
    String getSource();

    /**
     * Returns events.
     * 
     * @return events
     */
    Events getEvents();

    /**
     * Returns the tree name which is typically the remote drive name.
     * 
     * @return name
     */
    String getName();
    
    /**
     * Returns true if is the tree master which doesn't mean the source folder has
     * the master content.
     * <p>
     * Changes are applied from the master first to the children trees.
     * 
     * @return true if master; false otherwise
     */
    boolean isMaster();

    /**
     * Sets the change source.
     * 
     * @param changeSource change source
     */
    void setChangeSource(ChangeSource changeSource);

    /**
     * Dump action.
     */
    void dump();

    /**
     * Create element action.
     * 
     * @param path path
     * @param guid guid
     * @param attributes attributes
     * @return create element
     */
    Element create(String path, String guid, Attributes attributes);

    /**
     * Update element action.
     * 
     * @param path path
     * @param attributes attributes
     * @return update element
     */
    Element update(String path, Attributes attributes);

    /**
     * Move element action.
     * 
     * @param path path
     * @param newPath new path
     * @param attributes attributes
     * @return move element
     */
    Element move(String path, String newPath, Attributes attributes);


    /**
     * Remove element action.
     * 
     * @param path path
     * @return remove element
     */
    Element remove(String path);

    /**
     * Get element by path action.
     * 
     * @param path path
     * @return element
     */
    Element getByPath(String path);

    /**
     * Get element by path action.
     * 
     * @param path path
     * @param expectToExist true if the element is expected to exist
     * @return element
     */
    Element getByPath(String path, boolean expectToExist);

    /**
     * Returns paths.
     * 
     * @return paths
     */
    Set<String> getPaths();

    /**
     * Get elements by path.
     * 
     * @param path path
     * @return elements
     */
    Set<Element> getElements(String path);

    /**
     * Link action.
     * 
     * @param id element id
     * @param guid guid
     * @param masterModified master modified
     * @return linked element
     */
    Element link(long id, String guid, long masterModified);
    
    /**
     * Set master modified for element id action.
     * 
     * @param id element id
     * @param masterModified master modified
     * @return updated element
     */
    Element setMasterModified(long id, long masterModified);
    
    /**
     * Get element by id action.
     * 
     * @param id id
     * @return element by id
     */
    Element getById(long id);
    
    /**
     * Get element by id action.
     * 
     * @param id id
     * @param expectToExist true if the element is expected to exist
     * @return element by id
     */
    Element getById(long id, boolean expectToExist);
    
    /**
     * Get element by guid action.
     * 
     * @param guid guid
     * @return element by guid
     */
    Element getByGuid(String guid);

    /**
     * Get element by guid action.
     * 
     * @param guid guid
     * @param expectToExist true if the element is expected to exist
     * @return element by guid
     */
    Element getByGuid(String guid, boolean expectToExist);
    
    /**
     * Get changes action.
     * 
     * @return changes
     */
    List<Change> getChanges();

    /**
     * Removes a change.
     * 
     * @param change change
     */
    void removeChange(Change change);

    /**
     * Adds a create change for the given guid.
     * 
     * @param guid guid
     */
    void addCreateTreeChange(String guid);
    
    /**
     * Locks this tree element.
     * 
     * @return true if locked;
     * 	false otherwise
     */
    boolean lock();

    /**
     * Unlocks this tree element.
     */
    void unlock();

    /**
     * Returns the dirty flag.
     * 
     * @return true if dirty; false otherwise
     */
    boolean isDirty();

    /**
     * Sets the dirty flag.
     * 
     * @param dirty dirty flag
     */
    void setDirty(boolean dirty);
    
    /**
     * Returns the path filter.
     * 
     * @return path filter
     */
    PathFilter getPathFilter();
}
