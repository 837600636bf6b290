/*
 * Plain holder of the cache's shared state: a queue of pending changes, plus records keyed by
 * numeric id, with guid and path maps that both point to those ids.
 */
package com.ixlanex.sync.cache;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.alfresco.service.synchronization.api.Change;

public class CacheData
{
    public final List<Change> changes;
    public final Map<Long, CacheRecord> records;
    public final Map<String, Long> guids;
    public final Map<String, Long> paths;

    public CacheData()
    {
        // LinkedList keeps queued changes in the order they were added.
        changes = new LinkedList<Change>();
        records = new HashMap<Long, CacheRecord>();
        guids   = new HashMap<String, Long>();
        paths   = new HashMap<String, Long>();
    }
}
