package com.ixlanex.sync.cache;

import com.ixlanex.sync.filestore.PathUtils;
import com.ixlanex.sync.model.Subscription;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves parent records and ancestor GUID chains from the cache. Every failed lookup logs and
 * throws IllegalStateException instead of returning null.
 */
public class CacheParentsHelper
{
    private final static Logger LOGGER = LoggerFactory.getLogger(CacheParentsHelper.class);
    private final Cache cache;
    private final CacheData data;
    private final Subscription subscription;

    public CacheParentsHelper(Cache cache, CacheData data, Subscription subscription)
    {
        this.cache = cache;
        this.data = data;
        this.subscription = subscription;
    }

    /**
     * For the given path, return the record for the parent folder.
     * The path is expected to exist in the cache as a file or folder.
     * @param path
     * @return parent record
     */
    public CacheRecord getParentRecordForPath(String path)
    {
        // The root has no parent, so null, empty and "/" are rejected here rather than resolved.
        if (path == null || path.equals("") || path.equals("/"))
        {
            throw new IllegalStateException("input path is root");
        }

        String parentPath = PathUtils.toParent(path);
        // A null or empty parent is looked up as the root "/".
        if (parentPath == null || parentPath.equals(""))
        {
            parentPath = "/";
        }
        CacheRecord record = cache.getRecordByPath(parentPath);
        if (record == null)
        {
            throw error(parentPath);
        }
        LOGGER.trace("getParentRecordForPath "+path+" -> "+record);
        return record;
    }

    /**
     * Return the parent ID for the given path.
     * The path is expected to exist in the cache as a file or folder.
     * @param path
     * @return parent id
     */
    public Long getParentIdForPath(String path)
    {
        CacheRecord parentRecord = getParentRecordForPath(path);
        Long id = parentRecord == null ? null : parentRecord.id;
        LOGGER.trace("getParentIdForPath "+path+" -> "+id);
        return id;
    }

    /**
     * Return the parent GUIDs for the given record.
     * The input record is expected to exist in the cache as a file or folder.
     * @param record
     * @return
     */
    public List<String> getParentNodeIdsForRecord(CacheRecord record)
    {
        LOGGER.trace("getParentNodeIdsForRecord "+record);
        Long parentId = record.parentId;
        // A record with no parentId is top-level, and its only parent is the subscription itself.
        if (parentId == null)
        {
            return Collections.singletonList(subscription.getGuid());
        }
        CacheRecord parent = data.records.get(parentId);
        if (parent == null)
        {
            // The error reports the parent path derived from the child's GUID, because the parent
            // record itself is missing.
            String path = cache.guidToPath(record.guid);
            String parentPath = PathUtils.toParent(path);
            throw error(parentPath);
        }
        return getNodeIdsForRecord(parent);
    }

    /**
     * Return a list of GUIDs starting with the given record up to the root.
     * The input record is expected to exist in the cache as a file or folder.
     * The list is ordered from child to parent.
     * i.e.
     * /ROOT/FOLDER_A/FOLDER_B/file.txt
     * list = [file, B, A, ROOT]
     * @param record
     * @return
     */
    public List<String> getNodeIdsForRecord(CacheRecord record)
    {
        LOGGER.debug("getNodeIdsForRecord input  "+record);
        List<String> output = new LinkedList<>();
        // Follows parentId links upward and stops only at a record whose parentId is null.
        while (true)
        {
            if (record == null)
            {
                throw new IllegalArgumentException("record null");
            }
            LOGGER.trace("getNodeIdsForRecord loop   "+record);
            output.add(record.guid);
            if (record.parentId == null)
            {
                break;
            }
            CacheRecord parent = data.records.get(record.parentId);
            if (parent == null)
            {
                String recordPath = cache.guidToPath(record.guid);
                throw error(recordPath);
            }
            record = parent;
        }
        // After the loop, record is the top-most ancestor, not the input record.
        LOGGER.trace("getNodeIdsForRecord result "+record+"\n    "+output);
        return output;
    }

    /**
     * Return a list of GUIDs related to the parent path.
     * @param path
     * @return parent list
     * @see getNodeIdsForRecord()
     */
    public List<String> getParentNodeIdsForPath(String path)
    {
        LOGGER.trace("getParentNodeIdsForPath "+path);
        // Unlike getParentRecordForPath, a root or empty path returns the subscription GUID here
        // instead of throwing.
        if (path == null || path.equals("") || path.equals("/"))
        {
            return Collections.singletonList(subscription.getGuid());
        }
        String parentPath = PathUtils.toParent(path);
        CacheRecord parent = cache.getRecordByPath(parentPath);
        if (parent == null)
        {
            throw error(parentPath);
        }
        return getNodeIdsForRecord(parent);
    }

    /**
     * Logs and returns the exception without throwing it; callers must throw the result.
     */
    private IllegalStateException error(String path)
    {
        String message = "path not found in cache: "+path;
        LOGGER.error(message);
        return new IllegalStateException(message);
    }
}
