/*
 * Implements Tree by forwarding every call to one of two collaborators fixed at construction.
 * Element edits and lookups by path, id and guid, the change list, locking, the dirty flag and the
 * path filter go to a TreeData. Reading and writing actual folder and file content goes to a
 * TreeContent. The wrapper keeps no state beyond those two references and a numeric id drawn from
 * a shared counter, and its start and stop methods are empty.
 */
package com.ixlanex.sync.v3;

import com.ixlanex.sync.v3.events.Events;

import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class AbstractTree implements Tree
{
    /**
     * Shared by every instance of this class and its subclasses; incrementAndGet keeps ids
     * distinct even when trees are built on different threads.
     */
    private static final AtomicLong nextId = new AtomicLong();
    
    /**
     * Assigned when the object is created, before the constructor body runs; the first tree gets
     * 1, the second 2, and so on for the life of the class.
     */
    private final long    id      = nextId.incrementAndGet();
    protected final TreeData data;
    protected final TreeContent content;

    /**
     * Neither argument is checked; a null data or content fails only later, with
     * NullPointerException, on the first call that forwards to it.
     */
    public AbstractTree(TreeData dataParam, TreeContent contentParam)
    {
        this.data    = dataParam;
        this.content = contentParam;
    }

    //---------------------------------------------------------------------------
    
    protected long getTreeId()
    {
        return id;
    }
    
    protected TreeData getData()
    {
        return data;
    }
    
    //---------------------------------------------------------------------------
    
    @Override
    public void start()
    {
    }

    /**
     * start and stop are no-ops, so calling them on a plain instance changes nothing; a tree with
     * background work has to override them.
     */
    @Override
    public void stop()
    {
    }

    //---------------------------------------------------------------------------
    
    @Override
    public String getSource()
    {
        return data.getSource();
    }

    @Override
    public Events getEvents()
    {
        return data.getEvents();
    }

    @Override
    public String getName()
    {
        return data.getName();
    }

    @Override
    public boolean isMaster()
    {
        return data.isMaster();
    }

    @Override
    public void setChangeSource(ChangeSource changeSourceParam)
    {
        data.setChangeSource(changeSourceParam);
    }

    @Override
    public void dump()
    {
        data.dump();
    }

    @Override
    public Element create(String path, String guid, Attributes attributes)
    {
        return data.create(path, guid, attributes);
    }

    @Override
    public Element update(String path, Attributes attributes)
    {
        return data.update(path, attributes);
    }

    @Override
    public Element move(String oldPath, String newPath, Attributes attributes)
    {
        return data.move(oldPath, newPath, attributes);
    }

    @Override
    public Element remove(String path)
    {
        return data.remove(path);
    }

    @Override
    public Element getByPath(String path)
    {
        return data.getByPath(path);
    }

    /**
     * The overloads with expectToExist pass that flag through unchanged; how a missing element is
     * reported in either form is decided by TreeData.
     */
    @Override
    public Element getByPath(String path, boolean expectToExist)
    {
        return data.getByPath(path, expectToExist);
    }

    @Override
    public Set<Element> getElements(String path)
    {
        return data.getElements(path);
    }

    @Override
    public Set<String> getPaths()
    {
        return data.getPaths();
    }

    @Override
    public Element link(long id, String guid, long mmod)
    {
        return data.link(id, guid, mmod);
    }

    @Override
    public Element setMasterModified(long id, long mmod)
    {
        return data.setMasterModified(id, mmod);
    }

    @Override
    public Element getById(long id)
    {
        return data.getById(id);
    }

    @Override
    public Element getById(long id, boolean expectToExist)
    {
        return data.getById(id, expectToExist);
    }

    @Override
    public Element getByGuid(String guid)
    {
        return data.getByGuid(guid);
    }

    @Override
    public Element getByGuid(String guid, boolean expectToExist)
    {
        return data.getByGuid(guid, expectToExist);
    }

    @Override
    public List<Change> getChanges()
    {
        return data.getChanges();
    }

    @Override
    public void removeChange(Change change)
    {
        data.removeChange(change);
    }


    @Override
    public void addCreateTreeChange(String guid)
    {
        data.addCreateTreeChange(guid);
    }

    /**
     * Lock state is held on the TreeData side, not in this wrapper, so two AbstractTree objects
     * built on the same TreeData share it; the boolean from lock is returned unchanged.
     */
    @Override
    public boolean lock()
    {
        return data.lock();
    }

    @Override
    public void unlock()
    {
        data.unlock();
    }

    /**
     * The dirty flag likewise lives in TreeData and is shared with any other holder of it.
     */
    @Override
    public boolean isDirty()
    {
        return data.isDirty();
    }

    @Override
    public void setDirty(boolean value)
    {
        data.setDirty(value);
    }

    @Override
    public PathFilter getPathFilter()
    {
        return data.getPathFilter();
    }

    //---------------------------------------------------------------------------
    
    @Override
    public Element createContentFolder(String path, String guid, long modified, String parentGuid)
    {
        // From here on every call goes to TreeContent instead of TreeData. These methods do not
        // touch the element records in data, so any record update that must go with a content
        // change is left to the caller or to TreeContent.
        return content.createContentFolder(path, guid, modified, parentGuid);
    }

    @Override
    public Element createContentFile(String path, String guid, long modified, String parentGuid, InputStream input)
    {
        // The input stream is passed on as is; this wrapper neither reads nor closes it.
        return content.createContentFile(path, guid, modified, parentGuid, input);
    }

    @Override
    public Element updateContentFile(String path, String guid, long modified, InputStream input)
    {
        return content.updateContentFile(path, guid, modified, input);
    }

    @Override
    public Element renameContent(String path, String guid, long modified, String toName)
    {
        return content.renameContent(path, guid, modified, toName);
    }

    @Override
    public Element reparentContent(String path, String guid, long modified, String toParentGuid)
    {
        return content.reparentContent(path, guid, modified, toParentGuid);
    }

    @Override
    public Element moveContent(String path, String guid, long modified, String toPath)
    {
        return content.moveContent(path, guid, modified, toPath);
    }

    @Override
    public Element removeContent(String path, String guid)
    {
        return content.removeContent(path, guid);
    }

    @Override
    public Element conflictContent(String path, String guid)
    {
        return content.conflictContent(path, guid);
    }

    @Override
    public InputStream readContentFile(String path, String guid)
    {
        return content.readContentFile(path, guid);
    }

    @Override
    public Attributes getContentActualAttributes(String path, String guid)
    {
        return content.getContentActualAttributes(path, guid);
    }

    @Override
    public long getContentActualModified(String path, String guid)
    {
        return content.getContentActualModified(path, guid);
    }

    @Override
    public String getContentActualPath(String path, String guid)
    {
        return content.getContentActualPath(path, guid);
    }

    @Override
    public String getContentPath(String path, String guid)
    {
        return content.getContentPath(path, guid);
    }

    @Override
    public void archiveAllContent()
    {
        content.archiveAllContent();
    }
}
