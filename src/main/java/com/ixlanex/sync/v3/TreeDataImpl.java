/*
 * Keeps a synchronised tree of elements on top of a TreeDataStore. Each create, update, move,
 * remove or link becomes a store write and a TreeElementEvent on the shared Events bus. For
 * user-sourced elements not marked ignore, it also adds an entry to a pending change list,
 * announced with a TreeChangeEvent. Public mutators look an element up by path or id, build a
 * replacement with its new* methods, and pass old and new to the private update helper, which
 * writes the store and then emits. addChange merges each new change with the pending ones for the
 * same element. Callers can also take a reentrant lock and set a dirty flag, and the current
 * change source decides whether changes are recorded at all.
 */
package com.ixlanex.sync.v3;

import com.ixlanex.sync.v3.events.Events;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeDataImpl implements TreeData
{
    private final Logger logger;
    /**
     * Only reached through lock and unlock; no method of this class takes it on its own.
     */
    private final ReentrantLock lock = new ReentrantLock();

    private final TreeDataStore store;
    private final Events events;
    private final String source;
    private final PathFilter pathFilter;

    /**
     * Read by addChange, where only the user source produces recorded changes; it is replaced by
     * setChangeSource and temporarily by addCreateTreeChange.
     */
    private ChangeSource changeSource = ChangeSource.user;

    /**
     * Volatile, so a value set on one thread is seen by others without holding the lock.
     */
    private volatile boolean dirty;

    public TreeDataImpl(TreeDataStore store, Events events, PathFilter pathFilter)
    {
        this.store = store;

        String name = store.getName();

        // The logger name gets a suffix derived from the store name, so output from several trees
        // can be told apart.
        logger = LoggerFactory.getLogger(TreeDataImpl.class.getName() + LogUtils.toSuffix(name));

        this.events = events;
        // Obtained once per instance from the bus and stamped on every event this tree emits.
        this.source = events.newSource();
        this.pathFilter = pathFilter;

        logger.debug("<init> "+name);
    }

    private void update(Element prev, Element next)
    {
        // The store write comes before the event, so listeners that read the store see the new
        // element.
        store.updateElement(prev, next);

        events.emit(new TreeElementEvent(source, next, TreeElementEvent.Type.update));
    }

    private void updateChildPaths(Element parent, String newPath)
    {
        // Swaps the parent's old path prefix for newPath in each child path: parent "/a", newPath
        // "/b" and child "/a/c" give prefixLength 3, remainder "c" and new path "/b/c". Children
        // are found through the element passed in, which move supplies at its old path.
        int prefixLength = parent.getPath().length() + 1;

        store.forChildPaths(parent, new ElementVisitor()
        {
            @Override
            public void visit(Element child)
            {
                String childPath = child.getPath();

                String childTo = Utils.join(newPath, childPath.substring(prefixLength));

                Element newChild = child.newPath(childTo);

                TreeDataImpl.this.update(child, newChild);

                // Move changes are only logged by addChange; nothing is stored or emitted for
                // them.
                addChange(newChild, ChangeType.move, childPath, childTo);
            }
        });
    }

    /**
     * Re-derives each child's parent id from its current path, after a move has rewritten the
     * paths.
     */
    private void updateChildParentIds(final Element parent)
    {
        store.forChildPaths(parent, new ElementVisitor()
        {
            @Override
            public void visit(Element child)
            {
                updateParentId(child);
            }
        });
    }

    /**
     * Adds each child to the caller's set, so equal elements collapse into one entry.
     */
    private void addChildren(Element parent, final Set<Element> elements)
    {
        store.forChildPaths(parent, new ElementVisitor()
        {
            @Override
            public void visit(Element child)
            {
                elements.add(child);
            }
        });
    }

    private void updateParentId(Element element)
    {
        // The old parent comes from the stored parent id and the new one from the parent of the
        // current path. A reparent change (old guid to new guid) is recorded only when they
        // differ, but the parent id is rewritten either way.
        Element fromParent = store.getElementById(element.getParentId());

        Element toParent = store.getElementByPath(Utils.toParent(element.getPath()), false);

        if (toParent == null)
        {
            // With no element at the parent path, the element is left untouched and only a warning
            // is logged.
            logger.warn("updateParentId toParent not found "+element);
        }
        else
        {
            if (!fromParent.equals(toParent))
            {
                addChange(element, ChangeType.reparent, fromParent.getGuid(), toParent.getGuid());
            }

            Element next = element.newParentId(toParent.getId());

            update(element, next);
        }
    }

    private void removeChanges(Element element)
    {
        // Drops every pending change of the element from the store and emits a remove event for
        // each one dropped.
        List<Change> removed = store.removeChanges(element);

        for (Change c : removed)
        {
            events.emit(new TreeChangeEvent(source, c, TreeChangeEvent.Type.remove));
        }
    }

    /**
     * Call to add a change to the change list.
     */
    private void addChange(Element element, ChangeType changeType, String from, String to)
    {
        // Merging applies only to non-move changes from the user source on elements not marked
        // ignore. A pending create absorbs later changes: create then update leaves one create
        // with null from and to, while create then remove leaves nothing. A remove with no pending
        // create first clears all the element's changes, and an update replaces an earlier update.
        logger.debug("addChange type="+changeType+", element.path="+(element == null ? null : element.getPath())+", changeSource="+changeSource);

        if (element == null)
        {
            throw new IllegalArgumentException("element null");
        }

        if (changeType == null)
        {
            throw new IllegalArgumentException("changeType null");
        }

        String parentGuid;

        // For a reparent the new parent's guid is the to value; otherwise it is read through the
        // element's stored parent id.
        if (changeType.isReparent())
        {
            parentGuid = to;
        }
        else
        {
            parentGuid = store.getElementById(element.getParentId()).getGuid();
        }

        if (!changeType.isMove())
        {
            if (changeSource.isUser())
            {
                if (!element.getIgnore())
                {
                    boolean add = true;

                    Change create = store.findChange(element, ChangeType.create);

                    if (create != null)
                    {
                        if (changeType.isRemove())
                        {
                            // removeChange emits the remove event itself, as the update branch
                            // below does by hand.
                            removeChange(create);

                            add = false;
                        }
                        else
                        {
                            removeChange(create);

                            changeType = ChangeType.create;

                            from = null;
                            to = null;
                        }
                    }
                    else if (changeType.isRemove())
                    {
                        removeChanges(element);
                    }
                    else if (changeType.isUpdate())
                    {
                        Change update = store.findChange(element, ChangeType.update);

                        if (update != null)
                        {
                            store.removeChange(update);

                            events.emit(new TreeChangeEvent(source, update, TreeChangeEvent.Type.remove));
                        }
                    }

                    if (add)
                    {
                        Change change = store.addChange(element, changeType, from, to, changeSource, parentGuid);

                        events.emit(new TreeChangeEvent(source, change, TreeChangeEvent.Type.add));
                    }
                }
            }
        }
    }

    public void emitPollEnd()
    {
        // Carries only this tree's source; it marks the end of a poll pass for listeners.
        events.emit(new TreePollEndEvent(source));
    }

    public void emitInitialFullWalkEnd()
    {
        events.emit(new TreeInitialWalkEndEvent(source));
    }

    @Override
    public String getSource()
    {
        return source;
    }

    @Override
    public Events getEvents()
    {
        return events;
    }

    @Override
    public String getName()
    {
        return store.getName();
    }

    @Override
    public boolean isMaster()
    {
        return store.isMaster();
    }

    @Override
    public Element link(long id, String guid, long mmod)
    {
        logger.debug("link "+id+" "+guid);

        if (guid == null)
        {
            throw new IllegalArgumentException("guid null");
        }

        // The element must not have a guid yet. Linking sets the guid and the master modified time
        // in one replacement and records a link change.
        Element prev = store.getElementById(id);

        /* If guid set, throw an exception. */
        if (prev.getGuid() != null)
        {
            throw new IllegalArgumentException("guid already set: " + prev);
        }

        Element next = prev.newGuidAndMasterModified(guid, mmod);

        update(prev, next);

        addChange(next, ChangeType.link, null,  null);

        return next;
    }

    @Override
    public Element setMasterModified(long id, long mmod)
    {
        logger.debug("setMasterModified "+id+" "+mmod);

        Element prev = store.getElementById(id);

        // Only the store and an update event change here; no change is recorded.
        Element next = prev.newMasterModified(mmod);

        update(prev, next);

        return next;
    }

    @Override
    public Element create(String path, String guid, Attributes attributes)
    {
        logger.debug("create path="+path+" guid="+guid+" attributes="+attributes);

        if (path == null)
        {
            throw new IllegalArgumentException("path null");
        }

        if (attributes == null)
        {
            throw new IllegalArgumentException("attributes null");
        }

        // Duplicate paths are rejected, while the parent is read with the default getter and is
        // expected to exist.
        if (store.getElementByPath(path, false) != null)
        {
            throw new IllegalArgumentException(store.getName() + " path already exists "+path);
        }

        Element parent = store.getElementByPath(Utils.toParent(path));

        // The ignore flag is decided here, once, from the path filter.
        Element next = store.addElement(guid, parent.getId(), path, attributes, getPathFilter().shouldIgnore(path));

        // The add event goes out before addChange, so the element is announced before any change
        // that refers to it.
        events.emit(new TreeElementEvent(source, next, TreeElementEvent.Type.add));

        addChange(next, ChangeType.create, null,  null);

        return next;
    }

    @Override
    public Element update(String path, Attributes attributes)
    {
        logger.debug("update "+path);

        if (path == null)
        {
            throw new IllegalArgumentException("path null");
        }

        Element prev = store.getElementByPath(path);

        // The element must exist. Its attributes are replaced wholesale, and an update change is
        // merged into the list.
        Element next = prev.newAttributes(attributes);

        update(prev, next);

        addChange(next, ChangeType.update, null,  null);

        return next;
    }

    @Override
    public Element move(String path, String newPath, Attributes attributes)
    {
        // If nothing is at the old path but something is at newPath, the element has already
        // moved. This happens to children whose paths updateChildPaths rewrote when their parent
        // moved, and the element is returned unchanged.
        Element prev = store.getElementByPath(path, false);

        if (prev == null)
        {
            prev = store.getElementByPath(newPath, false);

            if (prev == null)
            {
                throw new IllegalArgumentException("path not found "+path);
            }
            else
            {
                logger.debug("move assuming child already in correct place "+newPath);

                return prev;
            }
        }

        // Children move first, found through the parent at its old path.
        updateChildPaths(prev, newPath);

        // Keeps the stored size, overriding any size the incoming attributes carry.
        attributes = attributes.newSize(prev.getAttributes().getSize());

        Element next = prev.newPathAndAttributes(newPath, attributes);

        update(prev, next);

        addChange(next, ChangeType.move, path,  newPath);

        // Moving "/a/x" to "/b/x" records only a move; moving "/a/x" to "/a/y" also records a
        // rename from "x" to "y".
        String oldName = Utils.toName(path);
        String newName = Utils.toName(newPath);

        if (!oldName.equals(newName))
        {
            addChange(next, ChangeType.rename, oldName, newName);
        }

        // Parent ids follow paths, so they are fixed after the paths change: this element's first,
        // then its children's.
        updateParentId(next);
        updateChildParentIds(next);

        return next;
    }

    @Override
    public Element remove(String path)
    {
        Element prev = store.getElementByPath(path);

        // The element leaves the store first, then its remove change is merged, where a pending
        // create cancels both. Events then fire for it and for each child found through it.
        store.removeElement(prev);

        addChange(prev, ChangeType.remove, null,  null);

        events.emit(new TreeElementEvent(source, prev, TreeElementEvent.Type.remove));

        store.forChildPaths(prev, new ElementVisitor()
        {
            @Override
            public void visit(Element child)
            {
                store.removeElement(child);

                events.emit(new TreeElementEvent(source, child, TreeElementEvent.Type.remove));
            }
        });

        return prev;
    }

    @Override
    public void removeChange(Change change)
    {
        store.removeChange(change);

        events.emit(new TreeChangeEvent(source, change, TreeChangeEvent.Type.remove));
    }

    @Override
    public void addCreateTreeChange(String guid)
    {
        // Forces the user source so the createTree change is not filtered out, and restores the
        // caller's source even if addChange throws.
        ChangeSource prev = changeSource;

        changeSource = ChangeSource.user;

        try
        {
            addChange(getByGuid(guid), ChangeType.createTree, null,  null);
        }
        finally
        {
            changeSource = prev;
        }
    }

    @Override
    public void setChangeSource(ChangeSource changeSource)
    {
        this.changeSource = changeSource;
    }

    @Override
    public boolean lock()
    {
        // Waits at most 500 ms. An interrupt is reported as false, with the interrupt status
        // restored. Call unlock only after true; the lock is reentrant.
        boolean result = false;

        try
        {
            result = lock.tryLock(500, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }

        logger.trace("++ LOCK ++ => "+result+" ("+lock.getHoldCount()+")");

        return result;
    }

    @Override
    public void unlock()
    {
        lock.unlock();

        logger.trace("++ UNLOCK ++");
    }

    @Override
    public boolean isDirty()
    {
        return dirty;
    }

    @Override
    public void setDirty(boolean value)
    {
        dirty = value;

        logger.trace("++ DIRTY ++ "+value);
    }

    @Override
    public PathFilter getPathFilter()
    {
        return pathFilter;
    }

    @Override
    public Set<Element> getElements(String path)
    {
        logger.debug("getElements "+path);

        Set<Element> elements = new HashSet<Element>();

        // Gives an empty set for a missing path, the element alone for a non-folder, and the
        // element plus its children for a folder.
        Element parent = getByPath(path, false);

        if (parent != null)
        {
            logger.debug("geElement parent "+parent);

            elements.add(parent);

            if (parent.getAttributes().getType().isFolder())
            {
                logger.debug("addChildren");

                addChildren(parent, elements);
            }
        }

        logger.debug("getElements => "+elements);

        return elements;
    }

    @Override
    public List<Change> getChanges()
    {
        return store.getChanges();
    }

    @Override
    public Element getById(long id)
    {
        return store.getElementById(id);
    }

    @Override
    public Element getById(long id, boolean expectToExist)
    {
        return store.getElementById(id, expectToExist);
    }

    @Override
    public Element getByGuid(String guid)
    {
        return store.getElementByGuid(guid);
    }

    @Override
    public Element getByGuid(String guid, boolean expectToExist)
    {
        return store.getElementByGuid(guid, expectToExist);
    }

    @Override
    public Element getByPath(String path)
    {
        return store.getElementByPath(path);
    }

    @Override
    public Element getByPath(String path, boolean expectToExist)
    {
        return store.getElementByPath(path, expectToExist);
    }

    @Override
    public Set<String> getPaths()
    {
        return store.getPaths();
    }

    @Override
    public void dump()
    {
        store.dump();
    }
}
