package com.ixlanex.sync.events;

import java.nio.file.Path;

/**
 * Linkage between a watched directory and its identity in the JNotify
 * service. Key is the path but the jnotifyId is needed when processing
 * events. 
 */

public class WatchSet implements Comparable<WatchSet> {
    
    /**
     * Two watch sets on the same path but with different JNotify ids are distinct for equals.
     */
    private final int jnotifyId;
    
    private final Path path;
    
    /**
     * Not part of equals or hashCode, so toggling it does not move the set inside hash-based
     * collections.
     */
    private boolean isActive = true;
    
    /**
     * Creates a new {@code WatchSet} instance to represent the
     * linkage between a JNotify identifier and a corresponding path.
     * @param id the JNotify identifier associated with the path
     * @param p the full path associated with the JNotify identifier
     * @throws NullPointerException if no path is provided
     */
    public WatchSet(final int id, final Path p) {
        // Rejected here so equals, hashCode and compareTo never meet a null path.
        if (p==null) {
            throw new NullPointerException("Illegal null path");
        }
        this.jnotifyId = id;
        this.path = p;
    }

    public int getId() {
        return jnotifyId;
    }
    
    public Path getPath() {
        return path;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    @Override
    public boolean equals(Object otherObject) {
        // instanceof is false for null, so equals(null) returns false.
        if (! (otherObject instanceof WatchSet)) {
            return false;
        }
        WatchSet that = (WatchSet) otherObject;
        return (this.jnotifyId==that.jnotifyId && this.path.equals(that.path));
    }
    
    @Override
    public int hashCode() {
        return jnotifyId + 7*path.hashCode();
    }
    
    /**
     * Compares paths, ignoring JNotify identity.
     * @throws NullPointerException if the other watch set is null
     */
    @Override
    public int compareTo(WatchSet that) {
        // Returns 0 for sets with the same path and different ids even though they are not equal,
        // so a sorted set keeps only one of them.
        return this.path.compareTo(that.path);
    }
    
    /**
     * Presentation format
     */
    @Override
    public String toString() {
        StringBuilder msg = new StringBuilder();
        
        msg.append(WatchSet.class.getSimpleName()).append(" [");
        msg.append(jnotifyId).append("] ").append(path);
        
        return msg.toString();
    }
}
