/*
 * Builds the live Tree for one side of a sync from its AppTreeConfig. It gives the tree a fresh
 * data store from the app's AppStore and wires in the app's event bus and the shared filters.
 */
package com.ixlanex.sync.v3.app;

import com.ixlanex.sync.v3.PathFilter;
import com.ixlanex.sync.v3.Tree;
import com.ixlanex.sync.v3.TreeDataStore;
import com.ixlanex.sync.v3.file.FileTreeImpl;
import com.ixlanex.sync.v3.repos.ReposFilters;
import com.ixlanex.sync.v3.repos.ReposTreeImpl;

public class AppTreeFactory {
    
    public static Tree create(App app, AppTreeConfig config, PathFilter pathFilter, ReposFilters reposFilters) {
        TreeDataStore treeStore = app.getStore().createTreeStore(config);
        // File trees get the app's global root path, the config's file path and the app's file
        // watcher. Repository trees get the subscription and the whole app store instead.
        switch (config.getType()) {
            case file:
                return FileTreeImpl.create(
                        treeStore, 
                        app.getGlobalRootPath(), 
                        config.getFilePath(), 
                        app.getEvents(),  
                        app.getFileWatcher(), 
                        pathFilter);
            case repos:
                return ReposTreeImpl.create(
                        treeStore, 
                        config.getSubscription(), 
                        app.getStore(), 
                        app.getEvents(),
                        pathFilter,
                        reposFilters);
            default:
                throw new IllegalStateException();
        }
    }
}
