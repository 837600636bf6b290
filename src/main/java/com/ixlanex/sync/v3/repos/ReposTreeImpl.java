/*
 * Assembles a repository-backed tree from three parts: one shared TreeData, a ReposTreeContent
 * that applies changes to the repository, and a ReposEventListener that watches it. The data and
 * content are handed to AbstractTree. Lifecycle and polling calls go straight to the listener.
 */
package com.ixlanex.sync.v3.repos;

import com.ixlanex.sync.v3.AbstractTree;
import com.ixlanex.sync.v3.PathFilter;
import com.ixlanex.sync.v3.PathFilterImpl;
import com.ixlanex.sync.v3.Settings;
import com.ixlanex.sync.v3.TreeContent;
import com.ixlanex.sync.v3.TreeData;
import com.ixlanex.sync.v3.TreeDataImpl;
import com.ixlanex.sync.v3.TreeDataStore;
import com.ixlanex.sync.v3.events.Events;
import com.ixlanex.sync.v3.memory.MemoryTreeDataStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReposTreeImpl extends AbstractTree implements ReposTree {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReposTreeImpl.class);

    /**
     * root path of subscription
     */
    private final String rootPath;

    private final ReposEventListener listener;

    public static ReposTreeImpl create(
            TreeDataStore store,
            ReposSubscription subscription,
            Settings settings,
            Events events,
            PathFilter pathFilter,
            ReposFilters reposFilters) {
        // The same data object goes to both the content and the listener, so changes made here and
        // changes the listener picks up land in one tree state.
        TreeDataImpl data = new TreeDataImpl(store, events, pathFilter);
        TreeContent content = new ReposTreeContent(data, subscription);
        ReposEventListener listener = new ReposEventListener(data, subscription, settings, events, reposFilters);
        return new ReposTreeImpl(data, content, listener, subscription.getPath());
    }

    public static ReposTreeImpl create(
            String name,
            ReposSubscription subscription,
            Settings settings,
            Events events) {
        // Convenience form that keeps the tree in memory, marks the store as master, seeds it with
        // the subscription's root guid, and uses default path and repository filters.
        boolean isMaster = true;
        TreeDataStore store = new MemoryTreeDataStore(name, isMaster, subscription.getRootGuid());
        return create(store, subscription, settings, events, new PathFilterImpl(), new ReposFilters());
    }

    private ReposTreeImpl(TreeData data, TreeContent content, ReposEventListener listener, String rootPath) {
        super(data, content);
        this.rootPath = rootPath;
        this.listener = listener;
    }

    @Override
    public String toString() {
        return "ReposTreeImpl[" + getName() + "]";
    }

    @Override
    public String getRoot() {
        return rootPath;
    }

    @Override
    public void pollNow() {
        LOGGER.trace("pollNow");
        // start, stop and pollNow only forward to the listener; this class keeps no running state
        // of its own.
        listener.pollNow();
    }

    @Override
    public void start() {
        LOGGER.trace("start");
        listener.start();
    }

    @Override
    public void stop() {
        LOGGER.trace("stop");
        listener.stop();
    }

}
