package com.ixlanex.sync.v3;

/**
 * Tree.
 */
public interface Tree extends TreeData, TreeContent {

    /**
     * Starts a tree.
     */
    void start();
    
    /**
     * Stops a tree.
     */
    void stop();
}
