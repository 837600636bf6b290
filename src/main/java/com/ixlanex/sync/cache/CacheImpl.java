/*
 * Keeps an in-memory mirror of one subscription's tree and converts local filesystem events into
 * queued sync changes. Each entry is a CacheRecord stored under a numeric id in CacheData,
 * reachable by guid and by subscription-relative path; pathCreated, pathModified, pathMoved and
 * pathDeleted update records and their states and call addChange to append to the queue. The
 * record state (pendingCreate, normal, pendingDelete, deleted) decides which events yield changes:
 * entries of unknown type wait silently until a later event fixes their type, and file deletes
 * wait for checkExpires. removeChanges drains handled changes and finishes the pending state
 * transitions, and the root record "/" is created lazily on first lookup.
 */
package com.ixlanex.sync.cache;

import com.ixlanex.sync.filestore.PathUtils;
import com.ixlanex.sync.filestore.Properties;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.Subscription;
import com.ixlanex.sync.syncservice.api.ChangesUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.alfresco.service.synchronization.api.Change;
import org.alfresco.service.synchronization.api.ChangeType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheImpl implements Cache
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CacheImpl.class);
    
    /**
     * Prefix for guids handed to entries created locally before a server guid is known;
     * guidUpdateServerGUID later replaces them.
     */
    private static final String  TEMP_GUID_PREFIX = "TMP-";
    
    /**
     * Grace period in milliseconds that a deleted file stays pendingDelete before checkExpires
     * turns it into a DELETE_LOCAL; within it, pathCreated at the same path reports a modification
     * instead. Static and mutable, so it applies to every instance.
     */
    public static int PENDING_DELETE_EXPIRY_MILLIS = 120 * 1000;
    
    private final CacheData   data;
    private final Account    account;
    private final Subscription folder;
    /**
     * Subscription guid kept so guidToPath can map it to the root path "/" without a lookup.
     */
    private final String      folderGuid;
    private final CacheParentsHelper parents;
    
    public CacheImpl(CacheData data, Account account, Subscription folder)
    {
        this.data = data;
        this.account = account;
        this.folder = folder;
        this.folderGuid = folder.getGuid();
        this.parents    = new CacheParentsHelper(this, data, folder);
    }
    
    /**
     * Temporary guid for an entry whose server guid is not known yet: TMP- followed by a random
     * UUID.
     */
    private String newTempGuid()
    {
        return TEMP_GUID_PREFIX + UUID.randomUUID().toString();
    }
    
    /**
     * Turns a subscription-relative path into the absolute form used in changes, with a trailing
     * slash for folders; a null path gives null.
     */
    private String toChangePath(String path, boolean isFolder)
    {
        if(path == null)
        {
            return null;
        }
        
        String changePath = folder == null ? null : folder.toAbsolute(path);
        if(isFolder)
        {
            changePath = changePath + "/";
        }
        
        return changePath;
    }
    
    /**
     * Appends one Change for the record to the queue and returns true, or returns false without
     * queuing when the record's type is still unknown. Names and absolute paths come from path and
     * toPath, parent node ids from the record and from toPath, checksum and size from the client
     * properties, and the modified time from the server properties or 0 when none are known.
     */
    private boolean addChange(ChangeType type, CacheRecord record, String path, String toPath)
    {
        // A null type is rejected outright, unlike unknown, which is a normal waiting state.
        if(record.type == null)
        {
            throw new IllegalArgumentException("type null");
        }
        
        if(record.type == CacheType.unknown)
        {
            LOGGER.debug("addChange ignored because record.type is UKNOWN " + type + ", " + record + ", " + path + ", " + toPath);
            return false;
        }
        
        boolean isFolder = record.type == CacheType.folder;
        
        LOGGER.debug("addChange " + type + ", " + record + ", " + path + ", " + toPath);
        String absolutePath = toChangePath(path, isFolder);
        String absoluteToPath = toChangePath(toPath, isFolder);
            
        Change change = new Change(
                type, 
                PathUtils.toName(path), 
                PathUtils.toName(toPath),
                absolutePath, 
                absoluteToPath, 
                parents.getParentNodeIdsForRecord(record), 
                parents.getParentNodeIdsForPath(toPath), 
                record.guid, 
                System.currentTimeMillis(),
                record.clientProps == null ? null : record.clientProps.checksum,
                record.clientProps == null ? null : record.clientProps.size,
                isFolder ? "cm:folder" : "cm:document",
                record.serverProps == null ? 0L      : record.serverProps.modified,
                null);

        data.changes.add(change);
        
        LOGGER.debug("addChange " + ChangesUtils.toDebugString(change));
        
        return true;
    }
   
    /**
     * Visits the record at path and then, unless it is a file, every entry whose path starts with
     * path plus a slash, so all descendants at any depth. Descendants come in hash map order, not
     * parent first, and paths whose id has no record are skipped. Visitors must not change
     * data.paths, since it is being iterated.
     */
    private void forThisAndChildren(String path, CacheVisitor visitor)
    {
        boolean debug = LOGGER.isDebugEnabled();
    
        CacheRecord first = this.getRecordByPath(path);
        if(first == null)
        {
            return;
        }
        
        if(debug)
        {
            LOGGER.debug("forThisAndChildren " + first.guid + " " + path);
        }
        
        visitor.visit(path, first);
        
        if(first.type != CacheType.file)
        {
            // The trailing slash keeps a sibling such as /ab from matching the prefix /a.
            path = path + "/";
            
            for(Map.Entry<String, Long> entry : data.paths.entrySet())
            {
                String childPath = entry.getKey();
                if(! childPath.startsWith(path))
                {
                    continue;
                }
                
                Long id = entry.getValue();
                CacheRecord entryRecord = data.records.get(id);
                if(entryRecord == null)
                {
                    if(debug)
                    {
                        LOGGER.debug("forThisAndChildren NOT FOUND " + childPath);
                    }
                    continue;
                }
                
                if(debug)
                {
                    LOGGER.debug("forThisAndChildren " + entryRecord.guid + " " + childPath);
                }
                
                visitor.visit(childPath, entryRecord); 
            }
        }
    }
    
    /**
     * Gives the entry and all its descendants the same state and the same timestamp, which
     * checkExpires later measures against.
     */
    private void setStateForThisAndChildren(String path, final CacheState state)
    {
        LOGGER.debug("setStateForThisAndChildren " + path + " " + state);
        final long now = System.currentTimeMillis();
        this.forThisAndChildren(path, new CacheVisitor() 
        {
            @Override
            public void visit(String path, CacheRecord record)
            {
                record.state = state;
                record.stateLastMod = now;
            }
        });
    }
    
    /**
     * Drops the entry and all its descendants from all three maps. Entries are gathered first and
     * removed afterwards, because removing from data.paths while forThisAndChildren iterates it
     * would throw ConcurrentModificationException.
     */
    private void removeThisAndChildren(String path)
    {
        LOGGER.debug("removeThisAndChildren " + path);
        
        final List<String>      paths   = new LinkedList<String>();
        final List<CacheRecord> records = new LinkedList<CacheRecord>();
        
        this.forThisAndChildren(path, new CacheVisitor() 
        {
            @Override
            public void visit(String path, CacheRecord record)
            {
                paths.add(path);
                records.add(record);
            }
        });
        
        // The two lists were filled together, so the n-th path belongs to the n-th record.
        Iterator<String> pathIter = paths.iterator();
        Iterator<CacheRecord> recordIter = records.iterator();
        
        for( ; pathIter.hasNext();)
        {
            String childPath = pathIter.next();
            CacheRecord record = recordIter.next();
            
            data.records.remove(Long.valueOf(record.id));
            data.guids.remove(record.guid);
            data.paths.remove(childPath);
        }
    }
    
    /**
     * Builds and registers the root record for "/" with the subscription guid, -1 properties on
     * both sides, and a normal folder state; the lookups call it only when their map does not hold
     * the root yet.
     */
    private CacheRecord createSubscriptionRecord()
    {
        String path = "/";
        
        CacheRecord record = new CacheRecord();
        // Ids come from the counter on CacheRecord, incremented for each new record.
        record.id      = CacheRecord.nextId++;
        record.guid    = folder.getGuid();
        record.parentId = null;
        record.clientProps = new Properties(-1,-1,null);
        record.serverProps = new Properties(-1,-1,null);
        record.state       = CacheState.normal;
        record.type        = CacheType.folder;
        
        data.records.put(record.id, record);
        data.guids.put(record.guid, record.id);
        data.paths.put(path, record.id);
        
        LOGGER.debug("createSubscriptionRecord " + record);
        
        return record;
    }
    
    /**
     * Rewrites the path keys of every descendant of a moved folder while ids and records stay the
     * same; for example moving /a to /b turns /a/x/y into /b/x/y. Keys are collected first because
     * the map cannot be changed while its key set is being iterated.
     */
    private void moveChildRecords(String from, String to)
    {
        from = from + "/";
        to = to + "/";
        
        LinkedList<String> children = new LinkedList<String>();
        
        for(String path : data.paths.keySet())
        {
            if(path == null)
            {
                continue;
            }
            
            if(! path.startsWith(from))
            {
                continue;
            }
            
            children.add(path);
        }
        
        int count = 0;
        for(String childFrom : children)
        {
           String childTo = to + childFrom.substring(from.length());
           Long id = data.paths.remove(childFrom);
           data.paths.put(childTo, id);
           count++;
        }
        
        LOGGER.debug("moveChildRecords " + from + " to " + to + " count " + count);
    }
    
    /**
     * Checks an incoming type against the record: unknown input changes nothing, a file/folder
     * mismatch throws IllegalStateException, and a record of unknown type adopts the input type.
     * Returns true only in that last case, which callers treat as the moment the entry first
     * becomes reportable.
     */
    private boolean updateOrCheckType(CacheRecord record, CacheType type)
    {
        if(type == CacheType.unknown)
        {
            return false;
        }
        
        switch(record.type)
        {
        case file:
            if(! (type == CacheType.file))
            {
                throw new IllegalStateException("cache type mismatch record.type=file / input.type=folder");
            }
            break;
            
        case folder:
            if(! (type == CacheType.folder))
            {
                throw new IllegalStateException("cache type mismatch record.type=folder / input.type=file");
            }
            break;
            
        case unknown:
            record.type = type;
            LOGGER.debug("updateOrCheckType updated " + record);
            return true;
            
        default:
            throw new IllegalStateException("unexpected cache type: " + record.type);
            
        }
        
        return false;
    }
    
    @Override
    public Account getAccount()
    {
        return this.account;
    }
    
    @Override
    public Subscription getFolder()
    {
        return folder;
    }
    
    /**
     * Returns a copy of the queue, so the caller can hand it back to removeChanges while that
     * method edits data.changes; the Change objects themselves are shared.
     */
    @Override
    public List<Change> getChanges()
    {
        List<Change> output = new LinkedList<Change>();
        output.addAll(data.changes);
        return output;
    }

    /**
     * For each handled change, applies its effect on the records and then drops it from the queue
     * by id. Conflict, error and skip changes bypass the record update but are still dropped. A
     * delete removes the entry and its descendants only if it is in state deleted; a local create
     * moves pendingCreate to normal. A change with a null id never matches and stays queued.
     */
    @Override
    public void removeChanges(List<Change> input)
    {
        if(input == null)
        {
            return;
        }
        
        LOGGER.debug("removeChanges input.size=" + input.size());
        
        for(Change change : input)
        {
            if(! (change.isConflict() || change.isError() || change.isSkip()))
            {
                ChangeType type = change.getType();
                switch(type)
                {
                case DELETE_LOCAL:
                case DELETE_REPOS:
                {
                    CacheRecord record = this.getRecordByGuid(change.getNodeId());
                    if(record == null)
                    {
                        LOGGER.debug("removeChanges delete - record not found " + change.getNodeId());
                        break;
                    }
                    
                    if(record.state != CacheState.deleted)
                    {
                        LOGGER.debug("removeChanges delete - record state not deleted but " + record.state);
                        break;
                    }
                    
                    LOGGER.debug("removeChanges delete - removing " + record);
                    // The current path is looked up from the guid, so a move made after the delete
                    // was queued is followed.
                    this.removeThisAndChildren(this.guidToPath(record.guid));
                } break;
                
                case CREATE_LOCAL:
                {
                    CacheRecord record = this.getRecordByGuid(change.getNodeId());
                    if(record == null)
                    {
                        LOGGER.debug("removeChanges create local - record not found " + change.getNodeId());
                        break;
                    }
                    
                    if(record.state != CacheState.pendingCreate)
                    {
                        LOGGER.debug("removeChanges create local - state not pendingCreate");
                        break;
                    }
                    
                    LOGGER.debug("removeChanges create local - update state pendingCreate -> normal");
                    record.state = CacheState.normal;
                } break;
                
                
                default:
                {
                    // ignore
                }
                
                }
            }

            Change remove = null;
            // Only the first queued change with the same id is removed.
            for(Change c : data.changes)
            {
                String id = c.getId();
                if(id != null && id.equals(change.getId()))
                {
                    LOGGER.debug("removeChanges removing change " + id);
                    remove = c;
                    break;
                }
            }
            
            if(remove != null)
            {
                data.changes.remove(remove);
            }
        }
    }

    /**
     * Registers a new local entry and returns whether any change was queued. An existing entry at
     * the path is handled by its state: a pendingDelete file becomes normal and the call becomes
     * pathModified, so a delete and re-create within the expiry period reads as one update; a
     * deleted entry is removed with its descendants and created anew; any other state returns
     * without creating anything.
     */
    @Override
    public boolean pathCreated(String path, Properties props, String guid, CacheType type, boolean ignore, boolean addChanges)
    {
        LOGGER.debug("pathCreated path=" + path + ", props=" + props +", guid=" + guid + ", type=" + type + ", ignore=" + ignore + ", addChanges=" + addChanges);
        boolean changesAdded = false;

        CacheRecord existing = this.getRecordByPath(path);
        if(existing != null)
        {
            // May throw on a file/folder mismatch, or give an existing record of unknown type the
            // incoming type.
            updateOrCheckType(existing, type);
            
            switch(existing.state)
            {
            case pendingDelete:
                if(existing.type == CacheType.file)
                {
                    LOGGER.debug("pathCreated exists path=" + path + " state=pendingDelete - converting to update");
                    existing.state = CacheState.normal;
                    changesAdded = this.pathModified(path, props, type, addChanges);
                }
                else
                {
                    LOGGER.error("pathCreated exists path=" + path + " state=pendingDelete - error because isFolder=true");
                }
                return changesAdded;
                
            case deleted:
                LOGGER.debug("pathCreated exists path=" + path + " state=deleted - recreating");
                this.removeThisAndChildren(path);
                break;
                
            case pendingCreate:
            case normal:
            case unknown:
            default:
                LOGGER.debug("pathCreated exists path=" + path + " state=" + existing.state + " - ignoring call");
                return changesAdded;
            }
        }
        
        // A child appearing under a pendingCreate parent shows the parent is a folder, so the
        // parent is promoted to a normal folder and its CREATE_LOCAL is queued ahead of the
        // child's.
        if(addChanges)
        {
            CacheRecord parentRecord = parents.getParentRecordForPath(path);
            
            if(parentRecord != null && parentRecord.state == CacheState.pendingCreate)
            {
                parentRecord.state = CacheState.normal;
                // The type is set before addChange, which would otherwise skip a parent still
                // typed unknown.
                parentRecord.type  = CacheType.folder;
                
                changesAdded = this.addChange(ChangeType.CREATE_LOCAL, parentRecord, PathUtils.toParent(path), null);
            }
        }
        
        // type unknown could be either, need to wait for further notification if not ignored
        
        CacheRecord record = new CacheRecord();
        
        record.id     = CacheRecord.nextId++;
        // Without a server guid a TMP- guid is used until guidUpdateServerGUID swaps it.
        record.guid   = guid == null ? newTempGuid() : guid;
        record.parentId = parents.getParentIdForPath(path);
        
        record.clientProps = props;
        // No server properties yet, so addChange reports a modified time of 0 for this entry.
        record.serverProps = null;
        
        // Ignored or untyped entries start pendingCreate and queue nothing; for example guid null,
        // type unknown and ignore false give a TMP- guid in state pendingCreate, and a later
        // accepted pathModified or a pathMoved with a known type queues the CREATE_LOCAL.
        record.state = (! ignore) && (type != CacheType.unknown) ? CacheState.normal : CacheState.pendingCreate;
        record.type  = type;
        
        data.records.put(record.id, record);
        data.guids.put(record.guid, record.id);
        data.paths.put(path, record.id);
        
        if(! ignore)
        {
            if(addChanges)
            {
                // Ored with the parent's result so the return value reports either queued change.
                changesAdded = this.addChange(ChangeType.CREATE_LOCAL, record, path, null) || changesAdded;
            }
        }
        
        LOGGER.debug("pathCreated path=" + path + ", record=" + record);
        return changesAdded;
    }

    /**
     * Records newer client properties for an entry and queues an update. Deleted entries, folders
     * that are past pendingCreate, and inputs whose modified time is not newer than the cached one
     * are ignored; for example a cached 1000 with input 1000 counts as an echo, while input 1500
     * is accepted.
     */
    @Override
    public boolean pathModified(String path, Properties props, CacheType type, boolean addChanges)
    {
        LOGGER.debug("pathModified path=" + path + ", props=" + props + ", type=" + type + ", addChanges=" + addChanges);
        boolean changesAdded = false;
        
        CacheRecord record = this.getRecordByPath(path);
        if(record == null)
        {
            LOGGER.debug("pathModified path not found: " + path);
            return changesAdded;
        }
        
        updateOrCheckType(record, type);
        
        if(record.state == CacheState.deleted)
        {
            LOGGER.debug("pathModified deleted: " + record);
        }
        else if (record.type == CacheType.folder && record.state != CacheState.pendingCreate)
        {
            LOGGER.debug("pathModified folder: " + record);
        }
        else if(record.clientProps.modified >= props.modified)
        {
            LOGGER.debug("pathModified echo: " + record);
        }
        else
        {
            LOGGER.debug("pathModified accepted\n" +
                    "    cache.client.modified : " +
                    record.clientProps.modified +
                    "\n" +
                    "           input.modified : " +
                    props.modified);
            
            ChangeType changeType = ChangeType.UPDATE_LOCAL;
            
            // An entry still pendingCreate whose type is now known was never reported, so its
            // first accepted modification is queued as CREATE_LOCAL and it becomes normal.
            if(record.state == CacheState.pendingCreate && record.type != CacheType.unknown)
            {
                record.state = CacheState.normal;
                changeType = ChangeType.CREATE_LOCAL;
            }
            
            // Stored even when addChanges is false, so the next echo check compares against these
            // properties.
            record.clientProps = props;
            if(addChanges)
            {
                changesAdded = this.addChange(changeType, record, path, null) || changesAdded;
            }
            
            LOGGER.debug("pathModified " + record);
        }
        
        return changesAdded;
    }

    /**
     * Re-keys an entry, and for a folder all its descendants, from path to toPath and queues the
     * matching changes; missing or deleted entries are ignored. An entry whose type becomes known
     * here is reported once as CREATE_LOCAL at its new path, while an entry still pendingCreate
     * queues nothing.
     */
    @Override
    public boolean pathMoved(String path, String toPath, Properties props, CacheType type, boolean addChanges)
    {
        LOGGER.debug("pathMoved path=" + path + ", toPath=" + toPath + ", type=" + type + ", addChanges=" + addChanges);
        boolean changesAdded = false;
        
        CacheRecord record = this.getRecordByPath(path);
        if(record == null)
        {
            LOGGER.debug("pathMoved path not found: " + path);
            return changesAdded;
        }
        
        if(record.state == CacheState.deleted)
        {
            LOGGER.debug("pathMoved deleted: " + record);
            return changesAdded;
        }
        
        boolean typeSet = updateOrCheckType(record, type);
        if(typeSet && record.state == CacheState.pendingCreate)
        {
            record.state = CacheState.normal;
        }
        
        String name = PathUtils.toName(path);
        String toName = PathUtils.toName(toPath);
        String parentPath = PathUtils.toParent(path);
        String toParentPath = PathUtils.toParent(toPath);
        
        // Client properties are replaced before any change is queued, so the change carries the
        // moved item's checksum and size.
        record.clientProps = props;
        
        // Only the path key moves; the record, its id and its guid stay the same.
        data.paths.remove(path);
        data.paths.put(toPath, record.id);
        
        if(record.type == CacheType.folder)
        {
            this.moveChildRecords(path, toPath);
        }

        if(addChanges)
        {
            if(typeSet)
            {
                changesAdded = this.addChange(ChangeType.CREATE_LOCAL, record, toPath, null);
            }
            else if(record.state != CacheState.pendingCreate)
            {
                // A combined rename and move is split in two steps: rename inside the old parent,
                // then move the renamed entry. For example /a/x to /b/y queues RENAME_LOCAL /a/x
                // to /a/y, then MOVE_LOCAL /a/y to /b/y; a pure move skips the rename and starts
                // from the old path.
                String midPath = path;
                
                if(! name.equals(toName))
                {
                    midPath = parentPath + "/" + toName;
                    changesAdded = this.addChange(ChangeType.RENAME_LOCAL, record, path, midPath);
                }
                
                if(! parentPath.equals(toParentPath))
                {
                    // Both addChange calls see the same record and type, so they return the same
                    // result and overwriting changesAdded loses nothing.
                    changesAdded = this.addChange(ChangeType.MOVE_LOCAL, record, midPath, toPath);
                }
            }
        }
        
        LOGGER.debug("pathMoved path=" + path + ", toPath=" + toPath + ", record=" + record);
        
        return changesAdded;
    }

    /**
     * Marks or removes an entry on a local delete. A physical delete drops the entry and its
     * descendants at once and queues nothing. Otherwise files become pendingDelete and wait for
     * checkExpires, while folders and untyped entries become deleted together with their
     * descendants.
     */
    @Override
    public boolean pathDeleted(String path, boolean physical, boolean addChanges)
    {
        LOGGER.debug("pathDeleted path=" + path + ", addChanges=" + addChanges);
        boolean changesAdded = false;
        
        CacheRecord record = this.getRecordByPath(path);
        if(record == null)
        {
            LOGGER.debug("pathDeleted path not found " + path);
            return changesAdded;
        }
        
        if(physical)
        {
            LOGGER.debug("pathDeleted physical delete " + record);
            this.removeThisAndChildren(path);
        }
        else
        {
            CacheState newState = record.type == CacheType.file ? CacheState.pendingDelete : CacheState.deleted;
            
            switch(record.state)
            {
            case deleted:
                LOGGER.debug("pathDeleted already deleted " + record);
                break;
                
            // The entry was never reported to the server, so no delete change is queued for it.
            case pendingCreate:
                this.setStateForThisAndChildren(path, newState);
                LOGGER.debug("pathDeleted pendingCreate->" + newState + " " + record);
                break;
                
            case normal:
                this.setStateForThisAndChildren(path, newState);
                if(addChanges)
                {
                    // Only a folder or untyped entry gets DELETE_LOCAL here, and only for the
                    // entry itself, not for its descendants.
                    if(newState == CacheState.deleted)
                    {
                        changesAdded = this.addChange(ChangeType.DELETE_LOCAL, record, path, null);
                    }
                    // else add changes when state bumps (see checkExpires)
                }
                LOGGER.debug("pathDeleted normal->" + newState + " " + record);
                break;
                
            // Deleting an entry that is already pendingDelete, or whose state is unknown, throws
            // IllegalStateException.
            default:
                throw new IllegalStateException("state: " + record.state); 
            }
        }
        
        return changesAdded;
    }
    
    /**
     * Promotes each pendingDelete entry whose state is at least the expiry period old to deleted
     * and queues DELETE_LOCAL for it. With now at 1,000,000 the cutoff is 880,000: a stateLastMod
     * of 880,000 expires, while 880,001 waits. Returns true if any entry expired.
     */
    @Override
    public boolean checkExpires()
    {
        LOGGER.debug("checkExpires (" + data.paths.size() + ")");
        
        Map<String, CacheRecord> map = new HashMap<String, CacheRecord>();
        
        long now = System.currentTimeMillis();
        long expired = now - PENDING_DELETE_EXPIRY_MILLIS;
        
        for(Map.Entry<String, Long> entry : data.paths.entrySet())
        {
            String path = entry.getKey();
            long id = entry.getValue();
            CacheRecord record = data.records.get(id);
            
            if(record == null)
            {
                continue;
            }
            if(record.state != CacheState.pendingDelete)
            {
                continue;
            }
            if(record.stateLastMod > expired)
            {
                continue;
            }
            
            LOGGER.debug("checkExpires expiring pendingDelete " + record);
            record.state = CacheState.deleted;
            record.stateLastMod = now;
            // Expired entries are collected by path and their changes queued after the scan; the
            // queue order follows the hash map's iteration order.
            map.put(path, record);
        }
        
        List<String> paths = new LinkedList<String>(map.keySet());
        Collections.reverseOrder();
        
        for(String path : paths)
        {
            CacheRecord record = map.get(path);
            this.addChange(ChangeType.DELETE_LOCAL, record, path, null);
        }
        
        boolean changesAdded = map.size() > 0;
        return changesAdded;
    }
    
    @Override
    public Properties pathGetServerProperties(String path)
    {
        CacheRecord record = this.getRecordByPath(path);
        return record == null ? null : record.serverProps;
    }

    @Override
    public Properties pathGetClientProperties(String path)
    {
        CacheRecord record = this.getRecordByPath(path);
        return record == null ? null : record.clientProps;
    }

    /**
     * Maps a guid to its current path: the subscription guid gives "/", otherwise the record is
     * found and data.paths is scanned for its id, so the cost grows with the number of paths.
     * Returns null when either step finds nothing.
     */
    @Override
    public String guidToPath(String guid)
    {
        if(folderGuid.equals(guid))
        {
            return "/";
        }
        
        CacheRecord record = this.getRecordByGuid(guid);
        if(record == null)
        {
            LOGGER.debug("guidToPath path not found guid=" + guid);
            return null;
        }
        
        for(Map.Entry<String,Long> entry : data.paths.entrySet())
        {
            if(entry.getValue() == record.id)
            {
                String path = entry.getKey();
                LOGGER.debug("guidToPath guid=" + guid + " path=" + path);
                return path;
            }
        }
        
        LOGGER.debug("guidToPath path not found guid=" + guid + " record.id=" + record.id);
        return null;

    }

    /**
     * Swaps a record's guid, for example a TMP- guid for the one the server assigned; path and id
     * stay, and lookups by the old guid then return null.
     */
    @Override
    public void guidUpdateServerGUID(String guid, String newServerGuid)
    {
        CacheRecord record = this.getRecordByGuid(guid);
        if(record == null)
        {
            LOGGER.debug("guidUpdateServerGUID record not found guid=" + guid);
        }
        else
        {
            record.guid = newServerGuid;
            data.guids.remove(guid);
            data.guids.put(newServerGuid, record.id);
            LOGGER.debug("guidUpdateServerGUID old=" + guid + ", new="  + newServerGuid);
        }
    }

    /**
     * Replaces the server properties wholesale; an unknown guid is only logged.
     */
    @Override
    public void guidUpdateServerProperties(String guid, Properties props)
    {
        CacheRecord record = this.getRecordByGuid(guid);
        if(record == null)
        {
            LOGGER.debug("guidUpdateServerProperties record not found guid=" + guid);
        }
        else
        {
            Properties oldServer = record.serverProps;
            record.serverProps = props;
            LOGGER.debug("guidUpdateServerProperties guid=" + guid + ", old=" + oldServer + " new=" + props);
        }
    }

    @Override
    public void guidUpdateClientProperties(String guid, Properties props)
    {
        CacheRecord record = this.getRecordByGuid(guid);
        if(record == null)
        {
            LOGGER.debug("guidUpdateClientProperties record not found guid=" + guid);
        }
        else
        {
            Properties oldClient = record.clientProps;
            record.clientProps = props;
            LOGGER.debug("guidUpdateClientProperties guid=" + guid + ", old=" + oldClient + " new=" + props);
        }
    }

    @Override
    public Properties guidGetServerProperties(String guid)
    {
        CacheRecord record = this.getRecordByGuid(guid);
        return record == null ? null : record.serverProps;
    }

    @Override
    public Properties guidGetClientProperties(String guid)
    {
        CacheRecord record = this.getRecordByGuid(guid);
        return record == null ? null : record.clientProps;
    }
    
    /**
     * Resolves guid to id to record. An unregistered subscription guid creates the root record on
     * the spot, so this lookup can change the cache. An id left without a record gives null.
     */
    @Override
    public CacheRecord getRecordByGuid(String guid)
    {
        Long id = data.guids.get(guid);
        if(id == null)
        {
            if(folderGuid.equals(guid))
            {
                return createSubscriptionRecord();
            }

            LOGGER.debug("guid not found " + guid);
            return null;
        }
        
        CacheRecord record = data.records.get(id);
        if(record == null)
        {
            LOGGER.debug("id for guid not found id=" + id + " guid=" + guid);
            return null;
        }
        
        return record;
    }
    
    @Override
    public CacheRecord getRecordByPath(String path)
    {
        // null, the empty string and "/" all mean the subscription root, which is created on first
        // lookup just as in getRecordByGuid.
        if(path == null || path.equals("") || path.equals("/"))
        {
            path = "/";
        }
        
        Long id = data.paths.get(path);
        if(id == null)
        {
            if(path.equals("/"))
            {
                return createSubscriptionRecord();
            }
            
            LOGGER.debug("path not found " + path);
            return null;
        }
        
        CacheRecord record = data.records.get(id);
        if(record == null)
        {
            LOGGER.debug("id for path not found id=" + id + " path=" + path);
            return null;
        }
        
        return record;
    }
    
    /**
     * Writes the whole cache state at debug level, with every line indented by four spaces.
     */
    @Override
    public void dump()
    {
        LOGGER.debug("\n\n    cache\n\n    " + CacheDataLogger.getDebugString(data).replaceAll("\n", "\n    "));
    }
}
