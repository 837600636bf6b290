/*
 * Builds a file-backed tree and adds watcher bookkeeping on top of the generic tree. The static
 * factory wires one data object, a FileTreeContent rooted at rootPath/subPath, and a listener that
 * shares that data, the unwrapped content and one expected-event set. When a global
 * invocation-handler factory is set, only the content handed to the superclass is wrapped in a
 * proxy. Each content override delegates to the superclass first, and only if that returns
 * normally does it record the file-system event it caused in the shared set, while the hybrid flag
 * is on.
 */
package com.ixlanex.sync.v3.file;

import com.ixlanex.sync.v3.AbstractTree;
import com.ixlanex.sync.v3.Element;
import com.ixlanex.sync.v3.InvocationHandlerFactory;
import com.ixlanex.sync.v3.PathFilter;
import com.ixlanex.sync.v3.PathFilterImpl;
import com.ixlanex.sync.v3.TreeContent;
import com.ixlanex.sync.v3.TreeData;
import com.ixlanex.sync.v3.TreeDataImpl;
import com.ixlanex.sync.v3.TreeDataStore;
import com.ixlanex.sync.v3.events.Events;
import com.ixlanex.sync.v3.memory.MemoryTreeDataStore;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTreeImpl extends AbstractTree implements FileTree {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileTreeImpl.class);

    /**
     * lost+found sits directly under rootPath, so every tree built on the same rootPath shares it,
     * which is why FileTreeContent adds subPath to each destination.
     */
    public static final String LOST_AND_FOUND = "lost+found";

    /**
     * Global and read on each create call; when null, content is used without a proxy.
     */
    public static InvocationHandlerFactory TREE_CONTENT_FACTORY;

    private final String rootPath;
    private final String subPath;
    private final FileEventListener listener;
    private final FileWatcher watcher;
    private final FileExpectedEvents expectedEvents;

    public static FileTreeImpl create(TreeDataStore store, String rootPath, String subPath, Events events, FileWatcher watcher, PathFilter pathFilter) {
        // For rootPath "/sync" and subPath "a", the content root is "/sync/a" and lost+found is
        // "/sync/lost+found".
        String path = Paths.get(rootPath, subPath).toString();
        String lostAndFound = Paths.get(rootPath, LOST_AND_FOUND).toString();
        TreeDataImpl data = new TreeDataImpl(store, events, pathFilter);
        TreeContent content = new FileTreeContent(data, path, lostAndFound, subPath, events);
        FileExpectedEvents expectedEvents = new FileExpectedEvents();
        FileEventListener listener = new FileEventListener(data, content, path, events, expectedEvents);
        if (TREE_CONTENT_FACTORY != null) {
            content = (TreeContent) Proxy.newProxyInstance(TreeContent.class.getClassLoader(), new Class[]{TreeContent.class}, TREE_CONTENT_FACTORY.create(content));
        }
        return new FileTreeImpl(data, content, listener, rootPath, subPath, watcher, expectedEvents);
    }

    /**
     * Convenience overload that backs the tree with an in-memory store and a default path filter.
     */
    public static FileTreeImpl create(String name, boolean isMaster, String rootPath, String subPath, String rootGuid, Events events, FileWatcher watcher) {
        TreeDataStore store = new MemoryTreeDataStore(name, isMaster, rootGuid);
        return create(store, rootPath, subPath, events, watcher, new PathFilterImpl());
    }

    private FileTreeImpl(TreeData data, TreeContent content, FileEventListener listener, String rootPath, String subPath, FileWatcher watcher, FileExpectedEvents expectedEvents) {
        super(data, content);
        this.rootPath = rootPath;
        this.subPath = subPath;
        this.listener = listener;
        this.watcher = watcher;
        this.expectedEvents = expectedEvents;
    }

    /**
     * When the hybrid flag is off, nothing is recorded and the overrides only delegate.
     */
    private void expect(FileWatcherEvent.Type type, String from, String to) {
        if (FileEventListener.USE_HYBRID_ALGORITHM) {
            expectedEvents.add(new FileWatcherEvent(getData().getSource(), type, from, to));
        }
    }

    @Override
    public String toString() {
        return "FileTreeImpl[" + getName() + "]";
    }

    @Override
    public String getRoot() {
        return rootPath;
    }

    @Override
    public void start() {
        LOGGER.debug("start");
        // The watcher registers subPath under this tree's source before the listener starts; stop
        // unregisters the watcher first as well.
        watcher.add(subPath, getData().getSource());
        listener.start();
    }

    @Override
    public void stop() {
        LOGGER.debug("stop");
        watcher.remove(subPath);
        listener.stop();
    }

    @Override
    public Element createContentFolder(String path, String guid, long masterModified, String parentGuid) {
        Element element = super.createContentFolder(path, guid, masterModified, parentGuid);
        expect(FileWatcherEvent.Type.created, path, null);
        return element;
    }

    @Override
    public Element createContentFile(String path, String guid, long modified, String parentGuid, InputStream input) {
        Element element = super.createContentFile(path, guid, modified, parentGuid, input);
        expect(FileWatcherEvent.Type.created, path, null);
        return element;
    }

    @Override
    public Element updateContentFile(String path, String guid, long modified, InputStream input) {
        Element element = super.updateContentFile(path, guid, modified, input);
        expect(FileWatcherEvent.Type.updated, path, null);
        return element;
    }

    /**
     * Same guid-then-path lookup as in FileTreeContent; the callers run it before the superclass
     * call changes the stored path.
     */
    private String getExistingPath(String path, String guid) {
        Element e = data.getByGuid(guid, false);
        return e == null ? path : e.getPath();
    }

    @Override
    public Element renameContent(String path, String guid, long modified, String toName) {
        // Captured beforehand because after the move the store holds the element at its new path.
        String from = getExistingPath(path, guid);
        Element element = super.renameContent(path, guid, modified, toName);
        expect(FileWatcherEvent.Type.moved, from, element.getPath());
        return element;
    }

    @Override
    public Element reparentContent(String path, String guid, long modified, String toParentGuid) {
        String from = getExistingPath(path, guid);
        Element element = super.reparentContent(path, guid, modified, toParentGuid);
        expect(FileWatcherEvent.Type.moved, from, element.getPath());
        return element;
    }

    @Override
    public Element moveContent(String path, String guid, long modified, String toPath) {
        String from = getExistingPath(path, guid);
        Element element = super.moveContent(path, guid, modified, toPath);
        // toPath is recorded as given, matching the path moveContent used on disk.
        expect(FileWatcherEvent.Type.moved, from, toPath);
        return element;
    }

    @Override
    public Element removeContent(String path, String guid) {
        Element element = super.removeContent(path, guid);
        expect(FileWatcherEvent.Type.deleted, path, null);
        return element;
    }

    @Override
    public Element conflictContent(String path, String guid) {
        Element element = super.conflictContent(path, guid);
        // The "to" side is the conflict name that was actually chosen, e.g. a path ending
        // ".CONFLICT.txt".
        expect(FileWatcherEvent.Type.moved, path, element.getPath());
        return element;
    }

}
